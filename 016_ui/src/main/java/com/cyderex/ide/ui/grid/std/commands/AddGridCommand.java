/*
 * Builds a two by two grid through WebMLElementHelper.createGrid and adds it under the given
 * element with no next sibling. undo deletes the grid and reselects the element. redo re-adds the
 * same grid instance rather than building a new one.
 */
package com.cyderex.ide.ui.grid.std.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.IGrid;

/**
 * The command for adding a 2x2 grid to an element.
 */
public final class AddGridCommand extends AbstractMFCommand
{
    private IMFElement element;
    private IGrid      newGrid;

    public AddGridCommand(IMFElement element)
    {
        super(element);
        setLabel("Add Grid");
        this.element = element;
    }

    @Override
    public final void execute()
    {
        newGrid = WebMLElementHelper.createGrid(element, 2, 2);
        addChild(newGrid, element, null);
        endOperationSession();
        select(newGrid);
    }

    @Override
    public final void undo()
    {
        delete(newGrid);
        endOperationSession();
        select(element);
    }

    @Override
    public final void redo()
    {
        addChild(newGrid, element, null);
        endOperationSession();
        select(newGrid);
    }
}
