/*
 * Port-definition reference item for input ports: it gives the base class the input port
 * definitions a port may refer to, taken from the definition of the port's parent module.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.collect.Lists;
import com.cyderex.ide.model.IInputPort;
import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IModuleDefinition;

import java.util.List;

public final class InputPortDefinitionReferencePropertyItem
		extends
		AbstractPortDefinitionReferencePropertyItem<IInputPortDefinition, IInputPort> {

	/**
	 * Create an instance of <code>InputPortDefinitionReferencePropertyItem</code>
	 * 
	 * @param externalEditorsCount 
	 * 
	 */
	public InputPortDefinitionReferencePropertyItem(final int externalEditorsCount) {
		super(IInputPortDefinition.class, externalEditorsCount);
	}

	
	@Override
	List<IInputPortDefinition> computeAvailablePortDefinitions(
			IInputPort inputPort) {
		final IModule parentModule = inputPort.getParentModule();
		@SuppressWarnings("unchecked")
		final IModuleDefinition<?> moduleDefinition = (IModuleDefinition<?>) parentModule.getDefinition();
		// A module without a definition yields a new empty list rather than null.
		if(moduleDefinition == null)
			return Lists.newArrayList();
		return moduleDefinition.getInputPortDefinitionList();
	}

}
