/*
 * Adds an error event by passing AddErrorEventCommand's class to its event-action base.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddErrorEventCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class AddErrorEventAction extends AbstractAddActionEventAction
{
    public AddErrorEventAction(IWorkbenchPart part)
    {
        super(part, AddErrorEventCommand.class);
    }

}
