/*
 * Adds a jump event by passing AddJumpEventCommand's class to the event-action base.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddJumpEventCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class AddJumpEventAction extends AbstractAddEventAction {
    public AddJumpEventAction(IWorkbenchPart part) {
        super(part, AddJumpEventCommand.class);
    }
}
