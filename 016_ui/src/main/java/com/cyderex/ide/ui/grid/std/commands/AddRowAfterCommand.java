/*
 * Inserts a new row directly below a selected cell's row, with as many empty cells as that row
 * has. The row, its cells, the grid and the sibling to insert before are built once, on the first
 * execute. undo deletes the row, and redo calls execute, which re-adds the same row at the
 * remembered position.
 */
package com.cyderex.ide.ui.grid.std.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.ui.commands.AbstractChangeGridStructureCommand;

public final class AddRowAfterCommand extends AbstractChangeGridStructureCommand
{
    private ICell                        cell;
    private IRow                         newRow;
    private IMFElement                  nextSibling;
    private IGrid                        grid;

    public AddRowAfterCommand(ICell cell)
    {
        super(cell);
        setLabel("Add Row");
        this.cell = cell;
    }

    @Override
    public final void execute()
    {
        if (newRow == null) {
            IRow row = (IRow)cell.getParentElement();
            grid = (IGrid)row.getParentElement();
            // When the cell's row is the last one in the grid, nextSibling is null.
            nextSibling = row.getNextSiblingElement();
            newRow = createElement(IRow.class, getModelId());
            for (int i=0; i<row.getCellList().size(); i++) {
                // This local shadows the cell field only inside the loop. The select call below
                // uses the field.
                ICell cell = createElement(ICell.class, getModelId());
                addChild(cell, newRow, null);
            }
        }
        addChild(newRow, grid, nextSibling);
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
        execute();
    }
}
