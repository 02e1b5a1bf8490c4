/*
 * Looks up each constant's font in the JFace font registry by its symbolic name on every call to
 * get.
 */
package com.cyderex.commons.eclipse.ui.graphics;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Font;

/** Fonts of the JFace font registry, by their symbolic name. */
public enum JFaceFont {
	DEFAULT_FONT(JFaceResources.DEFAULT_FONT),
	DIALOG_FONT(JFaceResources.DIALOG_FONT),
	BANNER_FONT(JFaceResources.BANNER_FONT),
	HEADER_FONT(JFaceResources.HEADER_FONT),
	TEXT_FONT(JFaceResources.TEXT_FONT);

	private final String symbolicName;

	private JFaceFont(String symbolicName) {
		this.symbolicName = symbolicName;
	}

	public String getSymbolicName() {
		return symbolicName;
	}

	/**
	 * The font is fetched afresh on each call rather than held by the constant, so the font the
	 * registry holds at that moment is returned.
	 */
	public Font get() {
		return JFaceResources.getFontRegistry().get(symbolicName);
	}
}
