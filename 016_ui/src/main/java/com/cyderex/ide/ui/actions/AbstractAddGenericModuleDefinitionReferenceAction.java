/*
 * Restricts the generic add-element action to command classes extending
 * AbstractAddGenericModuleDefinitionReferenceCommand, passing the part and the class up unchanged.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AbstractAddGenericModuleDefinitionReferenceCommand;

import org.eclipse.ui.IWorkbenchPart;

abstract class AbstractAddGenericModuleDefinitionReferenceAction extends
		AddGenericElementAction {

	public AbstractAddGenericModuleDefinitionReferenceAction(
			IWorkbenchPart part,
			Class<? extends AbstractAddGenericModuleDefinitionReferenceCommand<?>> cl) {
		super(part, cl);
	}	
}
