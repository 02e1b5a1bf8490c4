/*
 * Inserts a new column to the right of a cell's column by adding one fresh cell to every row of
 * the grid, just after the cell's index. undo removes the cell at that position in each row. redo
 * repeats the insertion with newly created cells.
 */
package com.cyderex.ide.ui.grid.std.commands;

import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.ui.commands.AbstractChangeGridStructureCommand;

import java.util.List;

public final class AddColumnAfterCommand extends AbstractChangeGridStructureCommand
{
    private ICell cell;
    private IRow  row;
    private IGrid grid;

    public AddColumnAfterCommand(ICell cell)
    {
        super(cell);
        setLabel("Add Column");
        this.cell = cell;
    }

    @Override
    public final void execute()
    {
        row = (IRow)cell.getParentElement();
        grid = (IGrid)row.getParentElement();
        // The column is taken as the cell's index in its own row, and that index is reused for
        // every other row.
        int cellIndex = row.getCellList().indexOf(cell);
        for (IRow currentRow : grid.getRowList()) {
            List<ICell> cells =currentRow.getCellList();
            ICell nextCell = null;
            // A row with no cell past cellIndex gets the new cell with no next sibling instead of
            // failing. For example, a 2-cell row when cellIndex is 1.
            if(cellIndex + 1 < cells.size()) {
                 nextCell = cells.get(cellIndex + 1);
            }
            ICell newCell = createElement(ICell.class, getModelId());
            addChild(newCell, currentRow, nextCell);
        }
        fEndOperationSession();
        select(cell);
    }

    @Override
    public final void undo()
    {
        row = (IRow)cell.getParentElement();
        grid = (IGrid)row.getParentElement();
        int cellIndex = row.getCellList().indexOf(cell);
        for (IRow currentRow : grid.getRowList()) {
            List<ICell> cells =currentRow.getCellList();
            // The new cell sits at cellIndex + 1, so with the cell at 0 in a 3-cell row, index 1
            // is deleted. Math.min keeps a shorter row at its last cell instead of running past
            // the end.
            ICell nextCell = cells.get(Math.min(cellIndex + 1, cells.size() - 1));
            delete(nextCell);
        }
        fEndOperationSession();
        select(cell);
    }

    @Override
    public final void redo()
    {
        row = (IRow)cell.getParentElement();
        grid = (IGrid)row.getParentElement();
        int cellIndex = row.getCellList().indexOf(cell);
        for (IRow currentRow : grid.getRowList()) {
            List<ICell> cells =currentRow.getCellList();
            ICell nextCell = null;
            if(cellIndex + 1 < cells.size()) {
                 nextCell = cells.get(cellIndex + 1);
            }
            ICell newCell = createElement(ICell.class, getModelId());
            addChild(newCell, currentRow, nextCell);
        }
        fEndOperationSession();
        select(cell);
    }
}
