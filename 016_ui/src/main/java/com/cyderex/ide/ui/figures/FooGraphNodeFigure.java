/*
 * A plain figure that is its own content pane and border figure. Its update and dispose do
 * nothing, and relocateDirectEditCellEditor returns false.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.figures.IMFFigure;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.viewers.CellEditor;

public final class FooGraphNodeFigure extends Figure implements IMFFigure {

	public final IFigure getContentPane() {
		return this;
	}

	public final boolean relocateDirectEditCellEditor(CellEditor cellEditor) {
		return false;
	}

	@Override
	public void update(IMFElement model, GraphicalViewer editPartViewer) {
	}

	@Override
	public final IFigure getFigureForBorder() {
		return getContentPane();
	}

	public void dispose() {
	}
}
