/*
 * Adds an output port definition, allowed only on module definitions and refused on other generic
 * module definitions.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IModuleDefinition;
import com.cyderex.ide.model.IOutputPortDefinition;

public final class AddOutputPortDefinitionCommand
		extends AbstractAddPortDefinitionCommand<IOutputPortDefinition> {

	public AddOutputPortDefinitionCommand(String modelId) {
		super(IOutputPortDefinition.class);
	}

	@Override
	boolean doCanAddTo2(IGenericModuleDefinition<?> targetModel) {
		return targetModel instanceof IModuleDefinition;
	}

}
