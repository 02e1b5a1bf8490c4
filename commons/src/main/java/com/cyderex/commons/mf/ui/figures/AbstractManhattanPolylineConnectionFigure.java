package com.cyderex.commons.mf.ui.figures;

import org.eclipse.gef.GraphicalViewer;

import com.cyderex.commons.mf.IMFElement;

/** A connection figure routed with horizontal and vertical segments. */
public abstract class AbstractManhattanPolylineConnectionFigure<T> extends AbstractMFPolylineConnectionFigure<T>
		implements IManhattanConnection {

	/** Redraws from the element through updateManhattanPolylineConnection. */
	@Override
	public void updateFigure(IMFElement model, GraphicalViewer editPartViewer) {
		updateManhattanPolylineConnection(model, editPartViewer);
	}

	protected abstract void updateManhattanPolylineConnection(IMFElement model, GraphicalViewer editPartViewer);
}
