/*
 * Prepares the deletion of a module. It schedules the module's layout entries for deletion and
 * hands the module to ViewComponentUpdateStrategy so that affected component computations are
 * scheduled for post-update.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.MFUpdater.MFUpdaterDebugInfo;
import com.cyderex.ide.model.IModule;

public final class ModuleUpdateStrategy extends
		AbstractGenericModuleUpdateStrategy<IModule> {

	@Override
	void doAboutToDelete(IModule elem, MFUpdater updater,
			MFUpdaterDebugInfo debugInfo) {
		String moduleId = elem.valueOf("@id");
		// Example: for a module with id m1 the query is key('layoutModules', 'm1'), evaluated from
		// the module element.
		String layoutModulesByModuleXPath = new StringBuilder()
				.append("key('layoutModules', '")
				.append(moduleId)
				.append("')")
				.toString();
		updater.prepareToDelete(elem
				.selectElements(layoutModulesByModuleXPath), getClass(),
				debugInfo);
		ViewComponentUpdateStrategy.prepareToPostUpdateAbleToFixComponentComputations(
				elem, getClass(), updater, debugInfo);
	}

	@Override
	void doAdded(IModule elem, MFUpdater updater, MFUpdaterDebugInfo debugInfo) {
	}

}
