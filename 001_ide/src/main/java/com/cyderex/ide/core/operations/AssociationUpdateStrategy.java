/*
 * Keeps an association consistent while it is edited through the MFUpdater. Deleting an
 * association also queues deletion of both its roles. Changing its database clears the schema and
 * table, and changing its table drops the join columns under each role. Changing either end class
 * queues a post-update of the association.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.MFUpdater.MFUpdaterDebugInfo;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole1;
import com.cyderex.ide.model.IAssociationRole2;

final public class AssociationUpdateStrategy extends AbstractWebMLUpdateStrategy<IAssociation> {

    @Override
    public void aboutToDelete(IAssociation elem, MFUpdater updater, MFUpdaterDebugInfo debugInfo) {
        updater.prepareToDelete(elem.getAssociationRole1(), getClass(), debugInfo);
        updater.prepareToDelete(elem.getAssociationRole2(), getClass(), debugInfo);
    }

    @Override
    public void aboutToSetAttribute(IAssociation elem, String name, String value, MFUpdater updater, MFUpdaterDebugInfo debugInfo) {
        // The checks are separate ifs, but each matches a different name, so at most one branch
        // runs per call.
        if (name.equals("db:database")) {
            updater.prepareToSetAttribute(elem, "db:schema", null, getClass(), debugInfo);
            updater.prepareToSetAttribute(elem, "db:table", null, getClass(), debugInfo);
        }
        if (name.equals("db:table")) {
            removeJoinColumns(elem, updater, getClass(), debugInfo);
        }
        if ("sourceClass".equals(name) || "targetClass".equals(name)) {
            updater.prepareToPostUpdate(elem, getClass(), debugInfo);
        }
    }

    /**
     * Collects every db:JoinColumn child of each role that is present and queues them for
     * deletion, skipping a null role; sourceClass is passed through as the origin of the queued
     * change.
     */
    private final static void removeJoinColumns(IAssociation rel, MFUpdater updater, Class<?> sourceClass,
            MFUpdaterDebugInfo debugInfo) {
        IAssociationRole1 role1 = rel.getAssociationRole1();
        if (role1 != null) {
            updater.prepareToDelete(role1.selectElements("db:JoinColumn"), sourceClass, debugInfo);
        }
        IAssociationRole2 role2 = rel.getAssociationRole2();
        if (role2 != null) {
            updater.prepareToDelete(role2.selectElements("db:JoinColumn"), sourceClass, debugInfo);
        }
    }
}
