/*
 * Adds a generic system event by passing AddGenericSystemEventCommand's class to the event-action
 * base.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddGenericSystemEventCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class AddGenericSystemEventAction extends AbstractAddEventAction
{
    public AddGenericSystemEventAction(IWorkbenchPart part)
    {
        super(part, AddGenericSystemEventCommand.class);
    }
}
