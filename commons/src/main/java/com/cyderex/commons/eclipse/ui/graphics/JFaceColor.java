package com.cyderex.commons.eclipse.ui.graphics;

import org.eclipse.jface.preference.JFacePreferences;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Color;

/** Colours of the JFace colour registry, by their symbolic name. */
public enum JFaceColor {
	ERROR_TEXT(JFacePreferences.ERROR_COLOR),
	HYPERLINK(JFacePreferences.HYPERLINK_COLOR),
	QUALIFIER(JFacePreferences.QUALIFIER_COLOR);

	private final String symbolicName;

	private JFaceColor(String symbolicName) {
		this.symbolicName = symbolicName;
	}

	public String getSymbolicName() {
		return symbolicName;
	}

	public Color get() {
		return JFaceResources.getColorRegistry().get(symbolicName);
	}
}
