/*
 * Adds an on-select event by passing AddOnSelectEventCommand's class to the event-action base.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddOnSelectEventCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class AddOnSelectEventAction extends AbstractAddEventAction {
    public AddOnSelectEventAction(IWorkbenchPart part) {
        super(part, AddOnSelectEventCommand.class);
    }
}
