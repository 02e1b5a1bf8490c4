/*
 * Inserts a new column to the left of a cell's column by adding one fresh cell to every row, in
 * front of the cell at the selected cell's index. undo deletes one cell per row. redo repeats the
 * insertion with newly created cells.
 */
package com.cyderex.ide.ui.grid.std.commands;

import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.ui.commands.AbstractChangeGridStructureCommand;

import java.util.List;

public final class AddColumnBeforeCommand extends AbstractChangeGridStructureCommand {

	private ICell cell;

	private IRow row;

	private IGrid grid;

	public AddColumnBeforeCommand(ICell cell) {
		super(cell);
		setLabel("Add Column");
		this.cell = cell;
	}

	@Override
	public final void execute() {
		row = (IRow) cell.getParentElement();
		grid = (IGrid) row.getParentElement();
		int cellIndex = row.getCellList().indexOf(cell);
		for (IRow currentRow : grid.getRowList()) {
			List<ICell> cells = currentRow.getCellList();
			// A row too short to have a cell at cellIndex gets the new cell with no next sibling.
			ICell nextCell = cellIndex < cells.size() ? cells.get(cellIndex) : null;
			ICell newCell = createElement(ICell.class, getModelId());
			addChild(newCell, currentRow, nextCell);
		}
		fEndOperationSession();
		select(cell);
	}

	@Override
	public final void undo() {
		row = (IRow) cell.getParentElement();
		grid = (IGrid) row.getParentElement();
		// After execute the selected cell has moved one place right, so this index is one higher
		// than before. A cell first at 1 is now at 2, and cellIndex - 1 points at the inserted
		// cell at 1. Math.min clamps to the last cell of a shorter row.
		int cellIndex = row.getCellList().indexOf(cell);
		for (IRow currentRow : grid.getRowList()) {
			List<ICell> cells = currentRow.getCellList();
			ICell nextCell = cells.get(Math.min(cellIndex - 1, cells.size() - 1));
			delete(nextCell);
		}
		fEndOperationSession();
		select(cell);
	}

	@Override
	public final void redo() {
		row = (IRow) cell.getParentElement();
		grid = (IGrid) row.getParentElement();
		int cellIndex = row.getCellList().indexOf(cell);
		for (IRow currentRow : grid.getRowList()) {
			List<ICell> cells = currentRow.getCellList();
			ICell nextCell = cellIndex < cells.size() ? cells.get(cellIndex) : null;
			ICell newCell = createElement(ICell.class, getModelId());
			addChild(newCell, currentRow, nextCell);
		}
		fEndOperationSession();
		select(cell);
	}
}
