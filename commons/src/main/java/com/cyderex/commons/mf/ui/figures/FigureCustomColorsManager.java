package com.cyderex.commons.mf.ui.figures;

import org.eclipse.swt.graphics.Color;

/** Keeps the custom colours of figures whose elements choose one (see CustomColorPropertyItem). */
public class FigureCustomColorsManager {

	/** The colours a figure paints with. */
	public static final class FigureCustomColors {

		public final Color middleColor;

		public FigureCustomColors(Color middleColor) {
			this.middleColor = middleColor;
		}
	}
}
