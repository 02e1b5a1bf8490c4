/*
 * Editor action that adds a port definition parameter by handing its command class to the generic
 * add-element action.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddPortDefinitionParameterCommand;

import org.eclipse.ui.IWorkbenchPart;

public class AddPortDefinitionParameterAction extends AddGenericElementAction {

	public AddPortDefinitionParameterAction(IWorkbenchPart workbenchPart) {
		super(workbenchPart, AddPortDefinitionParameterCommand.class);
	}
}
