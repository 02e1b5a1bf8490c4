/*
 * Reacts to edits on hybrid module definitions; only a change to the contentPage attribute has an
 * effect, and it queues the definition's page list for a later post-update pass.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IHybridModuleDefinition;

public final class HybridModuleDefinitionUpdateStrategy extends ModuleDefinitionUpdateStrategy<IHybridModuleDefinition> {

	@Override
	void aboutToDeleteModuleDefinition(IHybridModuleDefinition element, MFUpdater updater) {		
	}

	@Override
	void doAboutToSetAttribute(IHybridModuleDefinition element, String name,
			String value, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo mFUpdaterDebugInfo) {
		// The new value is never inspected, so any write to contentPage queues the page list, even
		// one that sets the same value.
		if ("contentPage".equals(name)) {
			updater.prepareToPostUpdate(element.getPageList(), this.getClass(), mFUpdaterDebugInfo);
		}		
	}

	@Override
	void doAdded(IHybridModuleDefinition element, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo mFUpdaterDebugInfo) {
		
	}

}
