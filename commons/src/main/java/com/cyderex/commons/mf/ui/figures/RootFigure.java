package com.cyderex.commons.mf.ui.figures;

import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.viewers.CellEditor;

import com.cyderex.commons.mf.IMFElement;

/** The figure of the element a graph editor shows: a free-form layer with a margin. */
public class RootFigure extends FreeformLayer implements IMFFigure {

	public RootFigure() {
		setLayoutManager(new FreeformLayout());
		setBorder(new MarginBorder(20));
	}

	public IFigure getContentPane() {
		return this;
	}

	private IMFElement model;

	private GraphicalViewer viewer;

	/** Keeps the element shown and the viewer (see {@link #getModel()}, {@link #getViewer()}). */
	public void update(IMFElement model, GraphicalViewer editPartViewer) {
		this.model = model;
		this.viewer = editPartViewer;
	}

	/** The element last shown (null before the first update). */
	public IMFElement getModel() {
		return model;
	}

	/** The viewer of the last update. */
	public GraphicalViewer getViewer() {
		return viewer;
	}

	public boolean relocateDirectEditCellEditor(CellEditor cellEditor) {
		return false;
	}

	public IFigure getFigureForBorder() {
		return this;
	}

	public void dispose() {
	}
}
