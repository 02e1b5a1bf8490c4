/*
 * Adds a hybrid module definition. When the root model names a current enterprise project, the new
 * definition gets a single-layout flag.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IHybridModuleDefinition;

import org.apache.commons.lang.StringUtils;

public final class AddHybridModuleDefinitionCommand 
		extends AbstractAddModulePackageChildCommand<IHybridModuleDefinition> {

	public AddHybridModuleDefinitionCommand(String modelId) {
		super(IHybridModuleDefinition.class, modelId);
	}

	@Override
	protected void fillNewElement(IHybridModuleDefinition newDefinition, 
							IMFElement parent, IMFElement selectedElement) {
		String enterpriseId = getRootElement().valueOf("@currentEnterpriseProjectName");
		// isBlank treats null, empty and whitespace-only values alike, so any of them leaves the
		// layout attribute unset.
		if (!StringUtils.isBlank(enterpriseId)) {
			setAttribute(newDefinition, "layout:singleLayout", "true");
		}
	}
	
}
