/*
 * Update strategy for module definition containers that acts only when the container is deleted.
 * Attribute changes and additions are ignored.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.MFUpdater.MFUpdaterDebugInfo;
import com.cyderex.ide.model.IModuleDefinitionContainer;

public final class ModuleDefinitionContainerUpdateStrategy extends
		AbstractInteractionElementUpdateStrategy<IModuleDefinitionContainer> {

	@Override
	void doAboutToSetAttribute(IModuleDefinitionContainer elem,
			String attrName, String attrValue, MFUpdater updater,
			MFUpdaterDebugInfo debugInfo) {
	}

	@Override
	void doAboutToDelete(IModuleDefinitionContainer elem,
			MFUpdater updater, MFUpdaterDebugInfo debugInfo) {
		// Each of the container's four child lists is scheduled for deletion with the container:
		// module packages, content module definitions, action definitions and hybrid module
		// definitions.
		updater.prepareToDelete(elem.getModulePackageList(),
				getClass(), debugInfo);
		updater.prepareToDelete(elem.getContentModuleDefinitionList(),
				getClass(), debugInfo);
		updater.prepareToDelete(elem.getActionDefinitionList(),
				getClass(), debugInfo);
		updater.prepareToDelete(
				elem.getHybridModuleDefinitionList(), getClass(),
				debugInfo);
	}

	@Override
	void doAdded(IModuleDefinitionContainer elem, MFUpdater updater,
			MFUpdaterDebugInfo debugInfo) {
	}

}
