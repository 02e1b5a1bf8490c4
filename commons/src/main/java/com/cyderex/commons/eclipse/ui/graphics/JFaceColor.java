package com.cyderex.commons.eclipse.ui.graphics;

import org.eclipse.jface.preference.JFacePreferences;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

import com.cyderex.commons.eclipse.ui.widgets.Displays;

/** Colours of the JFace colour registry, by their symbolic name. */
public enum JFaceColor {
	ERROR_TEXT(JFacePreferences.ERROR_COLOR, SWT.COLOR_RED),
	HYPERLINK(JFacePreferences.HYPERLINK_COLOR, SWT.COLOR_LINK_FOREGROUND),
	QUALIFIER(JFacePreferences.QUALIFIER_COLOR, SWT.COLOR_DARK_GRAY);

	private final String symbolicName;
	private final int fallback;

	private JFaceColor(String symbolicName, int fallback) {
		this.symbolicName = symbolicName;
		this.fallback = fallback;
	}

	public String getSymbolicName() {
		return symbolicName;
	}

	/** The registry's colour; a system colour when the theme has not defined it (no workbench). */
	public Color get() {
		Color color = JFaceResources.getColorRegistry().get(symbolicName);
		return color != null ? color : Displays.getDisplay().getSystemColor(fallback);
	}
}
