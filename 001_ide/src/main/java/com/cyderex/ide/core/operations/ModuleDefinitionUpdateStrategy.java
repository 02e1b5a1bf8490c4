/*
 * Base update strategy for module definitions whose deletion preparation is fixed. It first
 * schedules post-updates for the elements that may refer to the definition, then hands over to the
 * subclass hook aboutToDeleteModuleDefinition.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.MFUpdater.MFUpdaterDebugInfo;
import com.cyderex.ide.model.IModuleDefinition;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentProperty;

abstract class ModuleDefinitionUpdateStrategy<T extends IModuleDefinition<?>>
	extends GenericModuleDefinitionUpdateStrategy<T> {

	@Override
	final void doAboutToDelete(T moduleDefinition, MFUpdater updater,
			MFUpdaterDebugInfo debugInfo) {
		IMFRootElement rootElement = updater.getRootElement();
		// Every element whose qualified name belongs to a property holder of type MODULE is
		// scheduled for post-update.
		for (String moduleQualifiedName : UnitsPlugin.getPropertyHolderQualifiedNamesByType(IComponentProperty.Type.MODULE)) {
			updater.prepareToPostUpdate(
					rootElement.getElementsByQualifiedName(
							moduleQualifiedName), getClass(), debugInfo);
		}
		String definitionId = moduleDefinition.valueOf("@id");
		// Example: a definition with id d1 yields key('modulesByDefinition','d1'), selecting the
		// elements indexed under that id.
		String modulesByDefinitionXPath = new StringBuilder()
				.append("key('modulesByDefinition','")
				.append(definitionId)
				.append("')")
				.toString();
		updater.prepareToPostUpdate(
				updater.getRootElement().selectElements(
						modulesByDefinitionXPath),
				getClass(), debugInfo);
		// The subclass hook runs last, after all post-updates are scheduled.
		aboutToDeleteModuleDefinition(moduleDefinition, updater);
	}
	
	abstract void aboutToDeleteModuleDefinition(T moduleDefinition, MFUpdater updater);

}
