/*
 * Data of a cell resize request: the source cell part, the requested insets, the dragged handle,
 * the affected cell insets, the default cell size, the viewer, and an error state with tooltip
 * text.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;

import java.util.Set;

import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.handles.AbstractHandle;

interface IResizeCellsRequest extends RequestConstants {

	boolean hasError();

	String getToolTipText();

	Set<ResizingCellInsets> getResizingCellInsetsSet();

	MFScrollingGraphicalViewer getViewer();

	AbstractCellEditPart<? extends AbstractCellEditPart.ICellFigure<?>> getSourceCellEditPart();

	Insets getInsets();

	AbstractHandle getRequestHandle();

	int getDefaultColumnWidth();

	int getDefaultRowHeight();
}
