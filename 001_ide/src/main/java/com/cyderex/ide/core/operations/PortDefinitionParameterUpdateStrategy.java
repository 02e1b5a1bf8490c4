/*
 * Update strategy for port definition parameters: adding, deleting or changing an attribute of one
 * is treated as a change of its parent port definition. The parent is passed to
 * PortDefinitionUpdateStrategy.postUpdateDefinition, which queues the owning module definition for
 * post-update.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IPortDefinitionParameter;

/**
 * A parameter change changes its port definition, and so the module definition owning it.
 */
public final class PortDefinitionParameterUpdateStrategy extends AbstractWebMLUpdateStrategy<IPortDefinitionParameter> {

	@Override
	protected void addedWebMLElement(IPortDefinitionParameter elem, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		// When the parent or its module definition is null, postUpdateDefinition queues nothing,
		// so a detached parameter is ignored.
		PortDefinitionUpdateStrategy.postUpdateDefinition(elem.getParentPortDefinition(), updater, debugInfo);
	}

	@Override
	public void aboutToDelete(IPortDefinitionParameter elem, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		PortDefinitionUpdateStrategy.postUpdateDefinition(elem.getParentPortDefinition(), updater, debugInfo);
	}

	@Override
	public void aboutToSetAttribute(IPortDefinitionParameter elem, String name, String value, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo debugInfo) {
		PortDefinitionUpdateStrategy.postUpdateDefinition(elem.getParentPortDefinition(), updater, debugInfo);
	}
}
