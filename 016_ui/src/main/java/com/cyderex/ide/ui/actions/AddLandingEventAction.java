/*
 * Adds a landing event by passing AddLandingEventCommand's class to the event-action base.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddLandingEventCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class AddLandingEventAction extends AbstractAddEventAction
{
    public AddLandingEventAction(IWorkbenchPart part)
    {
        super(part, AddLandingEventCommand.class);
    }
}
