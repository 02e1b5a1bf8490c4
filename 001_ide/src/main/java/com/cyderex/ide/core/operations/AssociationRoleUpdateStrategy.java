/*
 * Reacts to pending changes on an association role by queuing follow-up work on the MFUpdater.
 * Before a role is deleted it schedules post-updates for every element type registered as holding
 * a role or role-chain property, and for validation rules and service elements. When a role's
 * derivation query changes, it blanks the parent association's database mapping.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.MFUpdater.MFUpdaterDebugInfo;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentProperty;

final public class AssociationRoleUpdateStrategy extends AbstractWebMLUpdateStrategy<IAssociationRole> {

    @SuppressWarnings({ "unchecked", "deprecation" })
    @Override
    public void aboutToDelete(IAssociationRole elem, MFUpdater updater, MFUpdaterDebugInfo debugInfo) {
        IMFRootElement doc = updater.getRootElement();
        // The qualified names come from the units plugin registry, so every element kind whose
        // properties can reference a role, singly or as a chain, is refreshed after the deletion.
        for (String qn: UnitsPlugin.getPropertyHolderQualifiedNamesByType(IComponentProperty.Type.ASSOCIATION_ROLE)) {
            updater.prepareToPostUpdate(doc.getElementsByQualifiedName(qn), getClass(), debugInfo);
        }
        for (String qn: UnitsPlugin.getPropertyHolderQualifiedNamesByType(IComponentProperty.Type.ASSOCIATION_ROLE_CHAIN)) {
            updater.prepareToPostUpdate(doc.getElementsByQualifiedName(qn), getClass(), debugInfo);
        }
        prepareToPostUpdateAllValidationRules(updater, doc, elem, getClass(), debugInfo);
        prepareToPostUpdateAllServicesElements(updater, doc, getClass(), debugInfo);
    }

    @Override
    public void aboutToSetAttribute(IAssociationRole elem, String name, String value, MFUpdater updater, MFUpdaterDebugInfo debugInfo) {
        if (name.equals("derivationQuery")) {
            IAssociation rel = elem.getParentAssociation();
            // The null values queue clearing of db:database and db:isView on the owning
            // association, not on the role itself.
            updater.prepareToSetAttribute(rel, "db:database", null, getClass(), debugInfo);
            updater.prepareToSetAttribute(rel, "db:isView", null, getClass(), debugInfo);
        }
    }
}
