/*
 * Adds an on-submit event by passing AddOnSubmitEventCommand's class to the event-action base.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddOnSubmitEventCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class AddOnSubmitEventAction extends AbstractAddEventAction {
    public AddOnSubmitEventAction(IWorkbenchPart part) {
        super(part, AddOnSubmitEventCommand.class);
    }
}
