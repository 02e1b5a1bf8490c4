package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AbstractAddPortDefinitionCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * <code>AbstractAddPortDefinitionAction</code> extends
 * <code>AddGenericElementAction</code>
 */
abstract class AbstractAddPortDefinitionAction extends AddGenericElementAction {
	/**
	 * @param part editor where new element shall be created
	 * @param operation to create the new element via command
	 */
	public AbstractAddPortDefinitionAction(IWorkbenchPart part, Class<? extends AbstractAddPortDefinitionCommand> operation) {
		// Narrows the accepted command type to port-definition commands. The generic base action
		// receives it unchanged.
		super(part, operation);
	}
}
