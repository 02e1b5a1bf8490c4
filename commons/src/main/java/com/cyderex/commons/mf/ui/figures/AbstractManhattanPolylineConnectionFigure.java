package com.cyderex.commons.mf.ui.figures;

/** A connection figure routed with horizontal and vertical segments. */
public abstract class AbstractManhattanPolylineConnectionFigure<T> extends AbstractMFPolylineConnectionFigure<T>
		implements IManhattanConnection {
}
