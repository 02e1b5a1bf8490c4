/*
 * Adds a service port by passing AddServicePortCommand to the generic element action; no label or
 * icon is set here.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddServicePortCommand;

import org.eclipse.ui.IWorkbenchPart;

public class AddServicePortAction extends AddGenericElementAction {

	public AddServicePortAction(IWorkbenchPart part) {
		super(part, AddServicePortCommand.class);
	}

}
