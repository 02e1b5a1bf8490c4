/*
 * Adds error port definitions through the generic port-definition command.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IErrorPortDefinition;
import com.cyderex.ide.model.IGenericModuleDefinition;

public final class AddErrorPortDefinitionCommand extends
		AbstractAddPortDefinitionCommand<IErrorPortDefinition> {

	public AddErrorPortDefinitionCommand(final String modelId) {
		super(IErrorPortDefinition.class);
	}

	@Override
	/*package*/ boolean doCanAddTo2(final IGenericModuleDefinition<?> targetModel) {
		return targetModel instanceof IActionDefinition;
	}

}
