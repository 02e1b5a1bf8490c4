package com.cyderex.commons.mf.ui.figures;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.geometry.Rectangle;

/** The base of the diagram's node figures. */
public abstract class NodeFigure extends Figure {

	/**
	 * The bounds (absolute) the drag feedback starts from when they differ from the figure's bounds (e.g. a figure
	 * whose drawn part is smaller); null for the figure's bounds.
	 */
	public Rectangle getInitialFeedbackBounds() {
		return null;
	}
}
