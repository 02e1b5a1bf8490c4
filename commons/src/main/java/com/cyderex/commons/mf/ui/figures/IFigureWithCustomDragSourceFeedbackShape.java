package com.cyderex.commons.mf.ui.figures;

import org.eclipse.draw2d.Shape;

/** A figure that gives the shape shown while it is dragged. */
public interface IFigureWithCustomDragSourceFeedbackShape {

	/** null for the default (a rectangle). */
	Shape createDragSourceFeedbackShape();
}
