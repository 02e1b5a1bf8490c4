/*
 * Adds an action definition as a module package child, using AddActionDefinitionCommand.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IActionDefinitionsBag;
import com.cyderex.ide.ui.commands.AddActionDefinitionCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class AddSimpleActionDefinitionAction extends AbstractAddModulePackageChildAction {

	public AddSimpleActionDefinitionAction(IWorkbenchPart part) {
		super(part, AddActionDefinitionCommand.class);
	}

	/**
	 * Limits the action to graph editors whose input is an action-definitions bag; any other
	 * input, including null, gives false.
	 */
	protected boolean supportGraphEditorInput(IMFElement graphEditorInput) {
		return graphEditorInput instanceof IActionDefinitionsBag;
	}
}
