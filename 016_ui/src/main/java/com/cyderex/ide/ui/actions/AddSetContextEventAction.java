/*
 * Adds a set-context event by passing AddSetContextEventCommand to the shared event-adding parent;
 * it has no behaviour of its own beyond that choice.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddSetContextEventCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class AddSetContextEventAction extends AbstractAddEventAction {

	public AddSetContextEventAction(IWorkbenchPart part) {
		super(part, AddSetContextEventCommand.class);
	}


}
