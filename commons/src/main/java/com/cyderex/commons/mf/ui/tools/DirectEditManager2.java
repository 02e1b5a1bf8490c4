package com.cyderex.commons.mf.ui.tools;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/** Placing direct-edit cell editors over figures. */
public class DirectEditManager2 {

	/**
	 * The location, in the coordinates of the text's parent, of a point given in absolute figure
	 * coordinates (those of the figure canvas holding the editor).
	 */
	public static Point relocateToFigureCanvas(Point location, CellEditor cellEditor, Text text) {
		Control control = text != null ? text : cellEditor.getControl();
		Composite parent = control.getParent();
		Composite canvas = parent;
		while (canvas != null && !(canvas instanceof FigureCanvas)) {
			canvas = canvas.getParent();
		}
		if (canvas == null || canvas == parent) {
			return location.getCopy();
		}
		org.eclipse.swt.graphics.Point p = control.getDisplay().map(canvas, parent, location.x, location.y);
		return new Point(p.x, p.y);
	}
}
