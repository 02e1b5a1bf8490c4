package com.cyderex.eclipse.ui.graphics;

import org.eclipse.swt.graphics.Color;

/** The system colours under the package name that older parts import; each is the commons colour of the same name. */
public enum SystemColor {
	DARK_GRAY,
	LIST_BACKGROUND,
	WIDGET_BACKGROUND,
	WIDGET_FOREGROUND;

	public Color get() {
		return com.cyderex.commons.eclipse.ui.graphics.SystemColor.valueOf(name()).get();
	}
}
