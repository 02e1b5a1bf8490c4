/*
 * Passes the content module definition type and model id to the generic parent command, which
 * supplies all behaviour.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.ide.model.IContentModuleDefinition;

public final class AddContentModuleDefinitionCommand extends AbstractAddModulePackageChildCommand<IContentModuleDefinition> {

	public AddContentModuleDefinitionCommand(final String modelId) {
		super(IContentModuleDefinition.class, modelId);
	}
	
}
