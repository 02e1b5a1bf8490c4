/*
 * Adds an on-load event by passing AddOnLoadEventCommand's class to the event-action base.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddOnLoadEventCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class AddOnLoadEventAction extends AbstractAddEventAction {
    public AddOnLoadEventAction(IWorkbenchPart part) {
        super(part, AddOnLoadEventCommand.class);
    }
}
