package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddJobCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a job to the selected service view through AddJobCommand; text and icon are set by the
 * editor.
 */
public class AddJobAction extends AddGenericElementAction {

	public AddJobAction(IWorkbenchPart part) {
		super(part, AddJobCommand.class);
	}

}
