/*
 * Inserts a new row directly above a selected cell's row. The row and its empty cells are created
 * in the constructor, one per cell the row has at that moment. execute and redo only attach that
 * same row in front of the cell's row, and undo deletes it.
 */
package com.cyderex.ide.ui.grid.std.commands;

import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.ui.commands.AbstractChangeGridStructureCommand;

public final class AddRowBeforeCommand extends AbstractChangeGridStructureCommand
{
    private final ICell cell;
    private final IRow nextRow;
    private final IGrid grid;
    private final IRow newRow;

    public AddRowBeforeCommand(ICell cell)
    {
        super(cell);
        setLabel("Add Row");
        this.cell = cell;
        nextRow = (IRow)cell.getParentElement();
        grid = (IGrid)nextRow.getParentElement();
        newRow = createElement(IRow.class, getModelId());
        // The cell count is fixed when the command is built. A column added to the row afterwards
        // is not reflected in the new row.
        for (int i=0; i<nextRow.getCellList().size(); i++) {
            ICell c = createElement(ICell.class, getModelId());
            addChild(c, newRow, null);
        }
    }

    @Override
    public final void execute()
    {
        addChild(newRow, grid, nextRow);
        fEndOperationSession();
        select(cell);
    }
    
    @Override
    public final void undo()
    {
        delete(newRow);
        fEndOperationSession();
        select(cell);
    }
    
    @Override
    public final void redo()
    {
        addChild(newRow, grid, nextRow);
        fEndOperationSession();
        select(cell);
    }
}
