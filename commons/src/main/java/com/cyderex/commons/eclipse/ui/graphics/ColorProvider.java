package com.cyderex.commons.eclipse.ui.graphics;

import org.eclipse.swt.graphics.Color;

/** A colour named once and looked up when needed, so it can be declared before a display exists. */
public abstract class ColorProvider {

	public abstract Color get();

	public static ColorProvider fromSystem(final SystemColor color) {
		return new ColorProvider() {
			@Override
			public Color get() {
				return color.get();
			}
		};
	}

	public static ColorProvider fromJFace(final JFaceColor color) {
		return new ColorProvider() {
			@Override
			public Color get() {
				return color.get();
			}
		};
	}
}
