/*
 * Appends a new row of empty cells to a grid with no next sibling. undo deletes the row, and redo
 * re-adds the same row with the cells it already holds.
 */
package com.cyderex.ide.ui.grid.std.commands;

import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.ui.commands.AbstractChangeGridStructureCommand;

/**
 * The command for adding a row to a grid.
 */
public final class AddRowCommand extends AbstractChangeGridStructureCommand
{
    private IGrid grid;
    private IRow  row;
    
    public AddRowCommand(IGrid grid)
    {
        super(grid);
        setLabel("Add Row");
        this.grid = grid;
    }

    @Override
    public final void execute()
    {
        row = createElement(IRow.class, getModelId());
        // The row is attached to the grid before its cells are created and added to it.
        addChild(row, grid, null);
        // The row gets two cells when the grid sits directly in an ISubPage, and three otherwise.
        int columns = ((grid.getParentElement() instanceof ISubPage))?2:3; 
        for (int i = 0; i < columns; i++) {
            ICell c = createElement(ICell.class, getModelId());
            addChild(c, row, null);
        }
        fEndOperationSession();
        select(grid);
    }

    @Override
    public final void undo()
    {
        delete(row);
        fEndOperationSession();
        select(grid);
    }

    @Override
    public final void redo()
    {
        addChild(row, grid, null);
        fEndOperationSession();
        select(grid);
    }
}
