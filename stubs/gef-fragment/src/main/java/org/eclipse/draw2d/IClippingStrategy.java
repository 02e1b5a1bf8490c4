package org.eclipse.draw2d;

import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Stand-in (Draw2d 3.2 lacks this type): decides the areas in which a child figure is painted.
 */
public interface IClippingStrategy {

	/** The clip rectangles (parent coordinates) for the child. */
	Rectangle[] getClip(IFigure childFigure);
}
