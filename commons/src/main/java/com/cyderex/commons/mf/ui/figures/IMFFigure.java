package com.cyderex.commons.mf.ui.figures;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.viewers.CellEditor;

import com.cyderex.commons.mf.IMFElement;

/** The figure of a model element in a graph editor. */
public interface IMFFigure extends IFigure {

	/** The figure that holds the child figures. */
	IFigure getContentPane();

	/** Redraws the figure from its element. */
	void update(IMFElement model, GraphicalViewer editPartViewer);

	/** Places the direct-edit cell editor itself; false leaves it to the default placement. */
	boolean relocateDirectEditCellEditor(CellEditor cellEditor);

	/** The figure around which selection and debug borders are drawn. */
	IFigure getFigureForBorder();

	/** Whether the point (absolute) is on the figure's title; a figure with a title answers itself. */
	default boolean isOnTitleFigure(Point location) {
		return false;
	}

	void dispose();
}
