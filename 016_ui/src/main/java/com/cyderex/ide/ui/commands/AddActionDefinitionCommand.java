/*
 * Adds an action definition as a module package child, passing the model id through.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.ide.model.IActionDefinition;

public class AddActionDefinitionCommand extends
		AbstractAddModulePackageChildCommand<IActionDefinition> {

	public AddActionDefinitionCommand(String modelId) {
		super(IActionDefinition.class, modelId);
	}

}
