/*
 * Adds a content module definition using the shared module-package child action, which is given
 * the command class, and limits it to graph editors whose input is a module definitions bag.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IModuleDefinitionsBag;
import com.cyderex.ide.ui.commands.AddContentModuleDefinitionCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class AddContentModuleDefinitionAction extends
		AbstractAddModulePackageChildAction {

	public AddContentModuleDefinitionAction(IWorkbenchPart workbenchPart) {
		super(workbenchPart, AddContentModuleDefinitionCommand.class);
	}

	protected boolean supportGraphEditorInput(IMFElement graphEditorInput) {
		return graphEditorInput instanceof IModuleDefinitionsBag;
	}
}
