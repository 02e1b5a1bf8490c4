/*
 * Adds a named custom location element to a generic page. execute creates the element, sets its
 * name attribute, adds it with no next sibling and selects it. undo deletes it and selects the
 * page, and redo re-adds the same instance.
 */
package com.cyderex.ide.ui.grid.std.commands;

import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public final class AddCustomLocationCommand extends AbstractMFCommand
{
    private IGenericPage page;
    private String       name;
    private ICustomLocation newLocation;

    public AddCustomLocationCommand(IGenericPage page, String name)
    {
        super(page);
        this.page = page;
        this.name = name;
    }

    @Override
    public final void execute()
    {
        newLocation = createElement(ICustomLocation.class, getModelId());
        setAttribute(newLocation, "name", name);
        addChild(newLocation, page, null);
        endOperationSession();
        // The label is built only after the element exists, from the generic type text followed by
        // the element's own text.
        setLabel("Add " + WebMLElementLabelProvider.getGenericText(ICustomLocation.class)  + " " + WebMLElementLabelProvider.INSTANCE.getText(newLocation));
        select(newLocation);
    }

    @Override
    public final void undo()
    {
        delete(newLocation);
        endOperationSession();
        select(page);
    }

    @Override
    public final void redo()
    {
        addChild(newLocation, page, null);
        endOperationSession();
        select(newLocation);
    }
}
