package com.cyderex.commons.mf.ui.figures;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;

/** A connection line with optional arrows at its ends. */
public interface IPolylineConnectionFigure extends Connection {

	/** null when the source end has no arrow. */
	PolygonDecoration getSourceArrow();

	/** null when the target end has no arrow. */
	PolygonDecoration getTargetArrow();

	/** A copy of the line scaled by zoom, for drawing a highlight border around it. */
	PolylineConnection getBorderFigure(double zoom);
}
