/*
 * Creates the model cell or row that receives a dropped element when it lands beside an existing
 * grid cell, editing the grid model in place and appending each change to the caller's undo and
 * redo operation lists. createNewDestionCell picks a strategy from the placing zone. Side zones
 * split the target's column span. UP and DOWN split its row span by adding one row. UP_ROW and
 * DOWN_ROW insert whole default rows before the row found by retrieveNextRow. The GridCell passed
 * in carries layout data (indexes, spans, parent Grid) that is read during the edits, so it must
 * describe the grid as it stood when the call began.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.ide.core.grid.Grid;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.core.grid.grsys.converter.GridSystemFixerHelper;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.ui.grid.grsys.editparts.PlacingZone;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.CoreException;

final class DestinationCellCreator {

	private DestinationCellCreator() {}

	/**
	 * Returns the new empty cell that the caller fills. LEFT_COLUMN and RIGHT_COLUMN throw
	 * IllegalStateException, as does any other zone, and no operation is recorded for them.
	 */
	final static ICell createNewDestionCell(GridCell myTargetCell, PlacingZone placingZone,
			List<IMFOperation> undoOperations, List<IMFOperation> redoOperations, int requiredRowsCount,
			int requiredColumnsCount) {

		ICell newDestCell = null;
		IMFRootElement rootElement = myTargetCell.modelCell.getRootElement();

		if (placingZone == PlacingZone.RIGHT || placingZone == PlacingZone.LEFT) {

			newDestCell = createRightLeftCell(myTargetCell, placingZone, undoOperations, redoOperations,
					requiredColumnsCount, rootElement);

		} else if (placingZone == PlacingZone.UP || placingZone == PlacingZone.DOWN) {

			newDestCell = createUpDownCell(myTargetCell, placingZone, undoOperations, redoOperations,
					requiredColumnsCount, rootElement);

		} else if (placingZone == PlacingZone.UP_ROW || placingZone == PlacingZone.DOWN_ROW) {

			newDestCell = createUpDownRow(myTargetCell, placingZone, undoOperations, redoOperations, requiredRowsCount,
					requiredColumnsCount, rootElement);

		} else if (placingZone == PlacingZone.LEFT_COLUMN || placingZone == PlacingZone.RIGHT_COLUMN) {

			throw new IllegalStateException("Unsupported placing zone " + placingZone);
		} else {

			throw new IllegalStateException("Unexpected placing zone " + placingZone);
		}
		return newDestCell;
	}

	/**
	 * Inserts requiredRowsCount default rows, each with requiredColumnsCount cells, into the grid
	 * that owns the target's row, and returns the first cell of the first inserted row. A
	 * CoreException from retrieveNextRow becomes an IllegalStateException before any row is added.
	 */
	private final static ICell createUpDownRow(GridCell myTargetCell, PlacingZone placingZone,
			List<IMFOperation> undoOperations, List<IMFOperation> redoOperations, int requiredRowsCount,
			int requiredColumnsCount, IMFRootElement rootElement) {

		ICell firstNewCell;
		IRow nextRow = null;
		try {
			nextRow = DestinationCellCreator.retrieveNextRow(myTargetCell, placingZone);
			firstNewCell = null;
			// Every new row goes before the same next row, keeping them in creation order.
			// When requiredRowsCount is 0 this returns null.
			for (int r = 0; r < requiredRowsCount; r++) {
				final IRow newRow = GridSystemFixerHelper.createDefaultRow(requiredColumnsCount, true);
				final IGrid grid = (IGrid) myTargetCell.modelCell.getParentElement().getParentElement();
				Operations.addNode(newRow, grid, nextRow, false, undoOperations, redoOperations, rootElement);
				if (firstNewCell == null) {
					firstNewCell = newRow.getCellList().iterator().next();
				}
			}
		} catch (CoreException e) {
			throw new IllegalStateException("Unavailable row index");
		}

		return firstNewCell;
	}

	/**
	 * Splits the target's vertical extent. The grid gains one row, and the target and a cell from
	 * another row share rowSpan + 1 rows. The returned bottomCell becomes the new empty cell,
	 * above the target for UP and below it for DOWN.
	 */
	private final static ICell createUpDownCell(GridCell myTargetCell, PlacingZone placingZone,
			List<IMFOperation> undoOperations, List<IMFOperation> redoOperations, int requiredColumnsCount,
			IMFRootElement rootElement) {

		final ICell topCell = myTargetCell.modelCell;
		final IRow row = (IRow) topCell.getParentElement();
		final IGrid grid = (IGrid) row.getParentElement();

		// Gathers the master cells, other than the target, that cover each column of the target's
		// first row. Because the grid gains a row, each one has its rowspan raised by one at the
		// end. The set keeps a cell that spans several columns from being counted twice.
		Collection<ICell> masterCells = Sets.newHashSet();
		for (int c = 0; c < requiredColumnsCount; c++) {
			GridCell masterGridCell = myTargetCell.parentGrid.getGridMasterCell(myTargetCell.rowIndex, c);
			if (masterGridCell != myTargetCell) {
				masterCells.add(masterGridCell.modelCell);
			}
		}

		// Clears the old span here; the split value is written only after the new row and any swap
		// are in place.
		if (myTargetCell.rowSpan > 1) {
			GridSystemFixerHelper.changeAttributeValue(topCell, "rowspan", null, undoOperations, redoOperations,
					rootElement);
		}

		// Worked example: rowSpan 2 gives totRows 3, a bottom span of 1 and a top span of 2.
		// rowSpan 1 gives 2, 1 and 1. The top part takes the extra row when the total is odd.
		final int totRows = myTargetCell.rowSpan + 1;
		final int rowSpanBottomCell = totRows / 2;
		final int rowSpanTopCell = totRows - rowSpanBottomCell;

		final IRow newRow = GridSystemFixerHelper.createDefaultRow(requiredColumnsCount, true);
		((MFElement) newRow.getCellList().iterator().next()).setAttribute("colspan", null);

		Operations.addNode(newRow, grid, row, true, undoOperations, redoOperations, rootElement);

		// distance selects the row where the bottom part starts. For UP, the new cell takes
		// rowSpanBottomCell rows on top. For DOWN, the target keeps rowSpanTopCell rows first.
		// With rowSpan 2 and DOWN, distance is 2.
		int distance;
		if (placingZone == PlacingZone.UP) {
			distance = rowSpanBottomCell;
		} else if (placingZone == PlacingZone.DOWN) {
			distance = rowSpanTopCell;
		} else {
			throw new IllegalStateException();
		}

		final IRow bottomRow = grid.getRowList().get(myTargetCell.rowIndex + distance);
		// Looks up the cell by the target's column index, which relies on each model row listing
		// one cell per grid column, covered slots included.
		final ICell bottomCell = bottomRow.getCellList().get(myTargetCell.columnIndex);

		// Gives a wide target's column span to its new partner cell, so both parts cover the same
		// columns.
		if (myTargetCell.columnSpan > 1) {
			((MFElement) bottomCell).setAttribute("colspan", myTargetCell.columnSpan);
		}

		// The new cell goes above the target cell: swap the two cells between their rows
		if (placingZone == PlacingZone.UP) {
			final IRow oldTopRow = (IRow) topCell.getParentElement();
			final IRow oldBottomRow = (IRow) bottomCell.getParentElement();

			ICell oldNextTopCell;
			ICell oldNextBottomCell;

			// Captures the cells to the right of the target column in both rows before removal and
			// uses them as insertion anchors, so each swapped cell returns to the same column
			// position. Past the last column the anchor is null.
			final int nextColumn = myTargetCell.columnIndex + 1;
			oldNextTopCell = null;
			oldNextBottomCell = null;

			if (nextColumn < requiredColumnsCount) {
				final List<ICell> oldTopCells = oldTopRow.getCellList();
				final List<ICell> oldBottomCells = oldBottomRow.getCellList();
				oldNextTopCell = oldTopCells.get(nextColumn);
				oldNextBottomCell = oldBottomCells.get(nextColumn);
			}

			Operations.removeNode(bottomCell, undoOperations, redoOperations, rootElement);
			Operations.removeNode(topCell, undoOperations, redoOperations, rootElement);
			Operations.addNode(bottomCell, oldTopRow, oldNextTopCell, false, undoOperations, redoOperations,
					rootElement);

			Operations.addNode(topCell, oldBottomRow, oldNextBottomCell, false, undoOperations, redoOperations,
					rootElement);
		}

		// topCell keeps the larger or equal share and bottomCell the smaller, whichever row the
		// swap has put them in.
		GridSystemFixerHelper.changeAttributeValue(topCell, "rowspan", Integer.toString(rowSpanTopCell),
				undoOperations, redoOperations, rootElement);
		GridSystemFixerHelper.changeAttributeValue(bottomCell, "rowspan", Integer.toString(rowSpanBottomCell),
				undoOperations, redoOperations, rootElement);

		// Gives each other cell covering the target's first row one more row, so it also spans the
		// inserted row.
		for (ICell masterCell : masterCells) {
			int span = GridCell.getSpan(masterCell, true) + 1;
			GridSystemFixerHelper.changeAttributeValue(masterCell, "rowspan", Integer.toString(span), undoOperations,
					redoOperations, rootElement);
		}

		// For UP this cell now sits in the target's old first row; for DOWN it lies below the
		// target.
		return bottomCell;
	}

	/**
	 * Splits the target's column span. The target keeps the left share, and the slot cell just
	 * past that share takes the rest and is returned as the new cell. Span 3 gives left 2 and
	 * right 1, with rightCell at columnIndex + 2; span 4 gives 2 and 2.
	 */
	private final static ICell createRightLeftCell(GridCell myTargetCell, PlacingZone placingZone,
			List<IMFOperation> undoOperations, List<IMFOperation> redoOperations, int requiredColumnsCount,
			IMFRootElement rootElement) {

		final int columnSpanRightCell = myTargetCell.columnSpan / 2;
		final int columnSpanLeftCell = myTargetCell.columnSpan - columnSpanRightCell;

		final ICell leftCell = myTargetCell.modelCell;
		final IRow row = (IRow) leftCell.getParentElement();
		final List<ICell> cells = row.getCellList();
		final ICell rightCell = cells.get(myTargetCell.columnIndex + columnSpanLeftCell);

		// Index of the last slot in the target's original span. LEFT moves the target's cells
		// after this slot.
		final int prevCellIndex = myTargetCell.columnIndex + columnSpanLeftCell + columnSpanRightCell - 1;
		final List<ICell> nextVisualCells = Lists.newArrayList();
		// For LEFT, collects the target and the slots of its left share so they can be moved after
		// the right share, which puts the new cell visually first. With span 4 at column c, cells
		// c and c+1 move after c+3, giving the order c+2, c+3, c, c+1.
		if (placingZone == PlacingZone.LEFT) {

			for (int i = 0; i < columnSpanLeftCell; i++) {
				ICell nextVisualCell = cells.get(myTargetCell.columnIndex + i);
				nextVisualCells.add(nextVisualCell);
			}
		}

		// Gives the new cell the target's multi-row span, so both halves cover the same rows.
		if (myTargetCell.rowSpan > 1) {
			GridSystemFixerHelper.changeAttributeValue(rightCell, "rowspan", Integer.toString(myTargetCell.rowSpan),
					undoOperations, redoOperations, rootElement);
		}
		GridSystemFixerHelper.changeAttributeValue(leftCell, "colspan", Integer.toString(columnSpanLeftCell),
				undoOperations, redoOperations, rootElement);
		GridSystemFixerHelper.changeAttributeValue(rightCell, "colspan", Integer.toString(columnSpanRightCell),
				undoOperations, redoOperations, rootElement);

		if (!nextVisualCells.isEmpty()) {
			// Resolves the anchor before any removal; it is null when the row has fewer cells than
			// the span implies. Each moved cell then becomes the anchor for the next one, which
			// keeps them in order.
			ICell refModelElem = cells.size() > prevCellIndex ? cells.get(prevCellIndex) : null;
			for (ICell cellToMove : nextVisualCells) {
				Operations.removeNode(cellToMove, undoOperations, redoOperations, rootElement);
				Operations.addNode(cellToMove, row, refModelElem, true, undoOperations, redoOperations, rootElement);
				refModelElem = cellToMove;
			}
			return rightCell;
		}
		return rightCell;
	}

	/**
	 * Returns the model row before which new rows go, or null when they go after the last row.
	 * UP_ROW uses the target's own row. DOWN_ROW uses the row just past its span, so rowIndex 2
	 * with rowSpan 2 gives 4. Any other zone throws IllegalStateException.
	 */
	static IRow retrieveNextRow(GridCell myTargetCell, PlacingZone placingZone) throws CoreException {
		int index;
		if (placingZone == PlacingZone.UP_ROW) {
			index = myTargetCell.rowIndex;
		} else if (placingZone == PlacingZone.DOWN_ROW) {
			index = myTargetCell.rowIndex + myTargetCell.rowSpan;
		} else {
			throw new IllegalStateException();
		}

		if (index >= myTargetCell.parentGrid.rowCount) {
			return null;
		} else if (index > 0 && index < myTargetCell.parentGrid.rowCount) {
			Grid myGrid = myTargetCell.parentGrid;
			for (int c = 0; c < myGrid.columnCount; c++) {
				final GridCell gridCell = myGrid.get(index, c);
				if (gridCell == null) {
					final GridCell gridMasterCell = myGrid.getGridMasterCell(index, c);
					if (gridMasterCell.rowIndex != index) {
						throw new CoreException(Statuses.getWarningStatus(null, "No available row", null));
					}
				}
			}
		}
		// The layout index is applied to the model row list, so layout rows and model rows must
		// line up one to one.
		final IGrid grid = (IGrid) myTargetCell.modelCell.getParentElement().getParentElement();
		return grid.getRowList().get(index);
	}

}
