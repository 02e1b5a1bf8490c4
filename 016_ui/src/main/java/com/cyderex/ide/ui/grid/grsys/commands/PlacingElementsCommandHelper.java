/*
 * Static helpers for placement commands that record each model edit as undo and redo operations.
 * moveContentElementsIntoSameCell gathers elements into one cell. moveSingleContainer swaps two
 * cells, both their places in their rows and their rowspan and colspan attributes. SpanInfo
 * snapshots a cell's row, grid, spans, indices and following sibling before anything moves, so the
 * swap works from the original positions.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.core.grid.grsys.converter.GridSystemFixerHelper;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;

import java.util.Collection;
import java.util.List;

final class PlacingElementsCommandHelper {

	private PlacingElementsCommandHelper() {
	}

	static final void moveContentElementsIntoSameCell(
			Collection<IMFElement> elementsToMove, ICell destinationCell,
			List<IMFOperation> undoOperations, List<IMFOperation> redoOperations) {
		// All operations are recorded against the destination cell's root element.
		IMFRootElement rootElement = destinationCell.getRootElement();
		// detach every element still in the model before re-adding them all
		for (IMFElement elementToRemove : elementsToMove) {
			// Null entries, such as the one a spacer yields, are skipped; elements already
			// detached are only added in the second pass.
			if (elementToRemove == null
					|| elementToRemove.getRootElement() == null) {
				continue;
			}
			Operations.removeNode(elementToRemove, undoOperations,
					redoOperations, rootElement);
		}
		for (IMFElement elementToAdd : elementsToMove) {
			if (elementToAdd == null) {
				continue;
			}
			Operations.addNode(elementToAdd, destinationCell, null, false,
					undoOperations, redoOperations, rootElement);
		}
	}

	/**
	 * Swaps the positions and the spans of the two given cells.
	 */
	static final void moveSingleContainer(ICell singleContainer,
			ICell destinationCell, List<IMFOperation> undoOperations,
			List<IMFOperation> redoOperations) {
		IMFRootElement rootElement = destinationCell.getRootElement();
		SpanInfo srcSpanInfo = new SpanInfo(singleContainer);
		SpanInfo tgxSpanInfo = new SpanInfo(destinationCell);
		// Adjacent case: when the target directly follows the source, re-adding the source with
		// the target's next sibling as reference swaps them with one remove and add; e.g. row
		// [A,B,C] with source A and target B becomes [B,A,C].
		if (srcSpanInfo.nextCell == tgxSpanInfo.cell) {
			Operations.removeNode(srcSpanInfo.cell, undoOperations,
					redoOperations, rootElement);
			Operations.addNode(srcSpanInfo.cell, tgxSpanInfo.parentRow,
					tgxSpanInfo.nextCell, false, undoOperations,
					redoOperations, rootElement);
		} else if (tgxSpanInfo.nextCell == srcSpanInfo.cell) {
			Operations.removeNode(tgxSpanInfo.cell, undoOperations,
					redoOperations, rootElement);
			Operations.addNode(tgxSpanInfo.cell, srcSpanInfo.parentRow,
					srcSpanInfo.nextCell, false, undoOperations,
					redoOperations, rootElement);
		} else {
			Operations.removeNode(srcSpanInfo.cell, undoOperations,
					redoOperations, rootElement);
			Operations.removeNode(tgxSpanInfo.cell, undoOperations,
					redoOperations, rootElement);
			Operations.addNode(tgxSpanInfo.cell, srcSpanInfo.parentRow,
					srcSpanInfo.nextCell, false, undoOperations,
					redoOperations, rootElement);
			Operations.addNode(srcSpanInfo.cell, tgxSpanInfo.parentRow,
					tgxSpanInfo.nextCell, false, undoOperations,
					redoOperations, rootElement);
		}
		// Spans are swapped as well so each cell takes the other's footprint; e.g. a 2-row by
		// 1-column source and a 1-row by 3-column target end up 1 by 3 and 2 by 1, written as
		// decimal strings.
		GridSystemFixerHelper.changeAttributeValue(srcSpanInfo.cell,
				"rowspan", Integer.toString(tgxSpanInfo.rowSpan),
				undoOperations, redoOperations, rootElement);
		GridSystemFixerHelper.changeAttributeValue(srcSpanInfo.cell,
				"colspan", Integer.toString(tgxSpanInfo.columnSpan),
				undoOperations, redoOperations, rootElement);
		GridSystemFixerHelper.changeAttributeValue(tgxSpanInfo.cell,
				"rowspan", Integer.toString(srcSpanInfo.rowSpan),
				undoOperations, redoOperations, rootElement);
		GridSystemFixerHelper.changeAttributeValue(tgxSpanInfo.cell,
				"colspan", Integer.toString(srcSpanInfo.columnSpan),
				undoOperations, redoOperations, rootElement);
	}

	/**
	 * Immutable snapshot of one cell's position and spans, taken before any remove or add changes
	 * them.
	 */
	private static final class SpanInfo {
		public final ICell cell;
		public final IRow parentRow;
		public final IGrid parentGrid;
		public final int rowSpan;
		public final int columnSpan;
		public final int rowIndex;
		public final int columnIndex;
		public final ICell nextCell;

		private SpanInfo(ICell cell) {
			this.cell = cell;
			Preconditions.checkNotNull(cell);
			// The casts require the cell to sit in an IRow inside an IGrid; otherwise a
			// ClassCastException is thrown.
			this.parentRow = (IRow) cell.getParentElement();
			this.parentGrid = (IGrid) parentRow.getParentElement();
			this.rowSpan = GridCell.getSpan(cell, true);
			this.columnSpan = GridCell.getSpan(cell, false);
			this.rowIndex = parentGrid.getRowList().indexOf(parentRow);
			List<ICell> cells = parentRow.getCellList();
			this.columnIndex = cells.indexOf(this.cell);
			// Spans must be positive, and both indices non-negative, meaning the row and cell were
			// found in their parents.
			Preconditions.checkArgument(rowSpan > 0, "Invalid row span: "
					+ rowSpan);
			Preconditions.checkArgument(columnSpan > 0,
					"Invalid column span: " + columnSpan);
			Preconditions.checkArgument(rowIndex >= 0, "Invalid row index: "
					+ rowIndex);
			Preconditions.checkArgument(columnIndex >= 0,
					"Invalid col index: " + columnIndex);
			// The last cell in its row gets a null next cell.
			int nextCellColumnIndex = columnIndex + 1;
			if (nextCellColumnIndex < cells.size()) {
				this.nextCell = cells.get(nextCellColumnIndex);
			} else {
				this.nextCell = null;
			}
		}
	}
}
