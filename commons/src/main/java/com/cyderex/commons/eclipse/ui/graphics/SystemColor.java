/*
 * Maps a fixed set of SWT system colour ids to the Color that the display from Displays.getDisplay
 * returns for each id, looked up on each call to get.
 */
package com.cyderex.commons.eclipse.ui.graphics;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

import com.cyderex.commons.eclipse.ui.widgets.Displays;

/** The display's system colours; they belong to the display and are never disposed by callers. */
public enum SystemColor {
	BLACK(SWT.COLOR_BLACK),
	WHITE(SWT.COLOR_WHITE),
	RED(SWT.COLOR_RED),
	YELLOW(SWT.COLOR_YELLOW),
	GRAY(SWT.COLOR_GRAY),
	DARK_GRAY(SWT.COLOR_DARK_GRAY),
	LIST_BACKGROUND(SWT.COLOR_LIST_BACKGROUND),
	WIDGET_BACKGROUND(SWT.COLOR_WIDGET_BACKGROUND),
	WIDGET_FOREGROUND(SWT.COLOR_WIDGET_FOREGROUND),
	WIDGET_LIGHT_SHADOW(SWT.COLOR_WIDGET_LIGHT_SHADOW);

	private final int id;

	private SystemColor(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * The constant holds only the id, never a Color, so each call asks the display again. getId
	 * serves callers that want the raw SWT constant instead.
	 */
	public Color get() {
		return Displays.getDisplay().getSystemColor(id);
	}
}
