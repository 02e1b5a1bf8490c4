/*
 * Update strategy for master containers in which the add, attribute-change and delete hooks all do
 * nothing, so the interaction-element base strategy receives no type-specific reaction from them.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IMasterContainer;

public final class MasterContainerUpdateStrategy extends
		AbstractInteractionElementUpdateStrategy<IMasterContainer> {

	@Override
	void doAboutToDelete(IMasterContainer elem, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo debugInfo) {
		
	}

	@Override
	void doAdded(IMasterContainer elem, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo debugInfo) {
		
	}

	@Override
	void doAboutToSetAttribute(IMasterContainer elem, String name,
			String value, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		
	}
	
}
