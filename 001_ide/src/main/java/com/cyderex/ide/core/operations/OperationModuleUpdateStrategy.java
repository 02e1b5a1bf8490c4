/*
 * Reacts to operation module changes; only deletion does any work, while adding, reordering and
 * attribute changes are left as no-ops.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IOperationModule;
import com.cyderex.ide.model.IUnit;

public class OperationModuleUpdateStrategy extends AbstractWebMLUpdateStrategy {
    public void added(IMFElement elem, MFUpdater updater) {
    }

    public void aboutToDelete(IMFElement elem, MFUpdater updater) {
        IOperationModule module = (IOperationModule) elem;
        String moduleId = module.valueOf("@id");
        // The module's operation groups and operation units are queued for deletion along with it.
        updater.prepareToDelete(module.getOperationGroupList());
        updater.prepareToDelete(module.getOperationUnitList());
        // units referring to the deleted module need a post update
        for (IMFElement elementToFix : module.selectElements("key('moduleIdRef','" + moduleId + "')")) {
            // Matches that are not units, such as other element types, are skipped.
            if (elementToFix instanceof IUnit) {
                updater.prepareToPostUpdate(elementToFix);
            }
        }
    }

    public void aboutToReorder(IMFElement elem, IMFElement newParent, IMFElement newNextSibling, MFUpdater updater) {
    }

    public void aboutToSetAttribute(IMFElement elem, String name, String value, MFUpdater updater) {
    }
}
