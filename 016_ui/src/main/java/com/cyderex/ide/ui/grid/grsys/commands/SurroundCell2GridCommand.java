/*
 * Wraps a run of elements from a cell in a new multi-row grid, as one undoable edit, with one
 * element per row. The constructor requires the GRID grid type and a non-empty list. doExecute
 * records the sibling after the last element and builds a grid from the column count and the
 * element count. It detaches the elements, inserts the grid into the source cell at that sibling,
 * and places each element in the first cell of its row. Both grids are post-updated. Redo and undo
 * move the view to the new grid and the source grid respectively.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.ide.core.grid.grsys.converter.GridSystemFixerHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.actions.UpGridAction;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class SurroundCell2GridCommand extends GrSysSurroudingCommand {

	private final IGrid sourceGrid;
	private final ICell sourceCoreCell;
	/**
	 * Not final: doExecute sets it, and handleRedone reads it afterwards.
	 */
	private IGrid newAddedGrid;
	private final List<IMFElement> contentsToMove;
	/**
	 * Passed with the element count to createDefaultGrid; the loop below needs exactly one row per
	 * element.
	 */
	private final int columnCount;

	public SurroundCell2GridCommand(GrSysViewPageConfiguration conf,
			final ICell sourceCoreCell,
			final List<IMFElement> contentsToMove,
			final GridType targetGridType,
			int columnCount) {
		super(conf, sourceCoreCell.getRootElement());
		Preconditions.checkArgument(GridType.GRID==targetGridType);

		this.columnCount = columnCount;

		this.sourceCoreCell = sourceCoreCell;
		Preconditions.checkNotNull(sourceCoreCell);

		Preconditions.checkNotNull(contentsToMove);
		this.contentsToMove = Collections.unmodifiableList(contentsToMove);
		Preconditions.checkState(!contentsToMove.isEmpty());

		this.sourceGrid = (IGrid) sourceCoreCell.getParentElement().getParentElement();
		Preconditions.checkNotNull(sourceGrid);
	}

	/**
	 * View errors are logged instead of thrown, so they never escape a redo.
	 */
	protected void handleRedone() {
		try {
			UpGridAction.perform(this.newAddedGrid, conf.getGraphEditor().getMultiEditor());
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
	}

	protected void handleUndone() {
		try {
			SpecialPagePartsHelper.selectGridOutline(this.sourceGrid, conf.layoutViewerEditorPart);
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
	}

	@Override
	public boolean canExecute() {
		return true;
	}

	protected void doExecute(List<IMFOperation> undoOperations,
			List<IMFOperation> redoOperations, IMFRootElement rootElement, MFUpdater.MFUpdaterDebugInfo debugInfo) {

		final int contentsSize = contentsToMove.size();
		// Read before removal, while the last element is still attached. The grid lands after
		// whatever element comes last in the list.
		final IMFElement nextSiblingElement = contentsToMove.get(contentsSize-1).getNextSiblingElement();

		this.newAddedGrid = GridSystemFixerHelper.createDefaultGrid(
				this.columnCount, contentsSize, true, GridType.GRID);

		// remove from source
		for (IMFElement contentToMove : contentsToMove) {
			Operations.removeNode(contentToMove, undoOperations, redoOperations, rootElement);
		}

		// add grid
		Operations.addNode(this.newAddedGrid, this.sourceCoreCell, nextSiblingElement, false, undoOperations, redoOperations, rootElement);

		// add to target: one content per row, in the first cell of the row
		final Iterator<IMFElement> contentsToMoveIterator = contentsToMove.iterator();
		final Iterator<IRow> rowsIterator = this.newAddedGrid.getRowList().iterator();
		// Walks both iterators in step. If the grid has fewer rows than elements, next throws
		// NoSuchElementException. Example: 3 elements with columnCount 2 put one element into the
		// first cell of each of rows 0, 1 and 2.
		for (int index = 0 ; index<contentsSize ; index++) {
			IMFElement contentToMove = contentsToMoveIterator.next();
			IRow targetRow = rowsIterator.next();
			// Only the first cell of each row receives an element; the other cells of that row get
			// none.
			ICell targetCell = targetRow.getCellList().iterator().next();
			Operations.addNode(contentToMove, targetCell, null, false, undoOperations, redoOperations, rootElement);
		}
		// Together with the next check, confirms the counts matched exactly; a leftover row throws
		// IllegalStateException.
		Preconditions.checkState(!contentsToMoveIterator.hasNext());
		Preconditions.checkState(!rowsIterator.hasNext());

		Operations.postUpdate(this.newAddedGrid, undoOperations, redoOperations, rootElement, false, getClass(), debugInfo);
		// Updated after the new grid, which now sits inside this source grid.
		Operations.postUpdate(this.sourceCoreCell.getParentElement().getParentElement(), undoOperations, redoOperations, rootElement, false, getClass(), debugInfo);
	}

}
