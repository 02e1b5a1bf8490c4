/*
 * Module definition update strategy whose three hooks have empty bodies. Setting an attribute on,
 * adding, or deleting a content module definition therefore queues nothing beyond what the
 * superclass does.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IContentModuleDefinition;

public final class ContentModuleDefinitionUpdateStrategy
		extends
			ModuleDefinitionUpdateStrategy<IContentModuleDefinition> {
	@Override
	void doAboutToSetAttribute(IContentModuleDefinition elem, String name,
			String oldValue, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo dbg) {
	}

	@Override
	void doAdded(IContentModuleDefinition module, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo dbg) {
	}

	@Override
	void aboutToDeleteModuleDefinition(IContentModuleDefinition module,
			MFUpdater changesRegistry) {
	}
}
