/*
 * Specializes the port-definition reference item for output ports: it offers the output port
 * definitions of the module definition that belongs to the port's parent module.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.collect.Lists;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IModuleDefinition;
import com.cyderex.ide.model.IOutputPort;
import com.cyderex.ide.model.IOutputPortDefinition;

import java.util.List;

public final class OuputPortDefinitionReferencePropertyItem extends
		AbstractPortDefinitionReferencePropertyItem<IOutputPortDefinition, IOutputPort> {

	public OuputPortDefinitionReferencePropertyItem(int externalEditorsCount) {
		super(IOutputPortDefinition.class, externalEditorsCount);
	}

	@Override
	List<IOutputPortDefinition> computeAvailablePortDefinitions(IOutputPort outputPort) {
		IModule parentModule = outputPort.getParentModule();
		IModuleDefinition<?> moduleDefinition = (IModuleDefinition<?>) parentModule.getDefinition();
		// A module without a definition yields a new empty list, so no definitions are offered.
		if(moduleDefinition == null){
			return Lists.newArrayList();
		}
		return moduleDefinition.getOutputPortDefinitionList();
	}

}
