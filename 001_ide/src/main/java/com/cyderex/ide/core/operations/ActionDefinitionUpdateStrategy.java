/*
 * Update strategy for action definitions. Before a definition is deleted, it queues for
 * post-update every element holding module-type component properties and every definition
 * reference pointing at this definition. Those elements can then repair their references once the
 * definition is gone. Attribute changes and additions queue nothing.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentProperty;

public final class ActionDefinitionUpdateStrategy extends GenericModuleDefinitionUpdateStrategy<IActionDefinition> {

    @Override
    final void doAboutToDelete(IActionDefinition actionDefinition, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
        final IMFRootElement rootElement = updater.getRootElement();
        // Elements are found by each qualified tag that holds module-type component properties.
        for (String tag : UnitsPlugin.getPropertyHolderQualifiedNamesByType(IComponentProperty.Type.MODULE)) {
            updater.prepareToPostUpdate(rootElement.getElementsByQualifiedName(tag), this.getClass(), debugInfo);
        }
        String defId = actionDefinition.valueOf("@id");
        // Definition references to this definition are found through the
        // 'definitionReferencesByDefinition' key, using the definition's id.
        String expr = "key('definitionReferencesByDefinition','" + defId + "')";
        updater.prepareToPostUpdate(rootElement.selectElements(expr), this.getClass(), debugInfo);
    }

    @Override
    void doAboutToSetAttribute(IActionDefinition elem, String name, String value, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
    }

    @Override
    void doAdded(IActionDefinition elem, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
    }
}
