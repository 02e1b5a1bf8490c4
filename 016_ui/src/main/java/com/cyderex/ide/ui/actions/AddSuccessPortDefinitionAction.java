/*
 * Success port definition add action; the port-definition base class does the work, using
 * AddSuccessPortDefinitionCommand.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddSuccessPortDefinitionCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class AddSuccessPortDefinitionAction extends AbstractAddPortDefinitionAction {

	public AddSuccessPortDefinitionAction(IWorkbenchPart part) {
		super(part, AddSuccessPortDefinitionCommand.class);
	}

}
