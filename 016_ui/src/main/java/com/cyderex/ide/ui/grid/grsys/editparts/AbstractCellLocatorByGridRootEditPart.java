/*
 * Cell locator whose reference figure is the grid root's figure. It copies the root's column width
 * and row height once at construction, so later changes there are not seen.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import org.eclipse.gef.handles.AbstractHandle;

abstract class AbstractCellLocatorByGridRootEditPart<H extends AbstractHandle> extends AbstractCellLocator<H> {

	final int defaultColumnWidth;

	final int defaultRowHeight;

	public AbstractCellLocatorByGridRootEditPart( final GridRootEditPart gridRootEditPart) {
		super( gridRootEditPart);
		defaultColumnWidth = gridRootEditPart.columnWidth;
		defaultRowHeight = gridRootEditPart.rowHeight;

	}

}
