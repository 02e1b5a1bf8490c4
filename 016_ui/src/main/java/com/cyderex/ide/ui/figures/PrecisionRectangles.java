package com.cyderex.ide.ui.figures;

import org.eclipse.draw2d.geometry.PrecisionRectangle;

/**
 * The precise rectangle of the given coordinates and size (Draw2d 3.2 has no such constructor).
 */
final class PrecisionRectangles {

	private PrecisionRectangles() {
	}

	static PrecisionRectangle of(double x, double y, double width, double height) {
		PrecisionRectangle rect = new PrecisionRectangle();
		rect.preciseX = x;
		rect.preciseY = y;
		rect.preciseWidth = width;
		rect.preciseHeight = height;
		rect.updateInts();
		return rect;
	}
}
