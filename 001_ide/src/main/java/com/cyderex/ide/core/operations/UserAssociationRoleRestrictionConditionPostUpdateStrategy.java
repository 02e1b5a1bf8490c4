/*
 * After an update, removes any part of the condition's role chain that no longer fits the domain
 * class of its enclosing data service restriction. The edits are collected as undoable operations.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IDataServiceRestriction;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IUserAssociationRoleRestrictionCondition;

public final class UserAssociationRoleRestrictionConditionPostUpdateStrategy
		extends AbstractWebMLPostUpdateStrategy<IUserAssociationRoleRestrictionCondition> {

	@Override
	protected RedoUndoOperations postUpdateChanges(IUserAssociationRoleRestrictionCondition elem, IMFRootElement rootElem) {
		// An element detached from any root gets no follow-up changes.
		if (elem.getRootElement() == null) {
			return null;
		}
		RedoUndoOperations operations = new RedoUndoOperations();
		IDataServiceRestriction parent = elem.getParentDataServiceRestriction();
		// Without a parent restriction the domain class is null, and that null is still passed to
		// the role chain check.
		IDomainClass domainClass = parent != null ? parent.getDomainClass() : null;
		UnitPropertiesFixer.removeInvalidRoleChain("role", domainClass, elem, rootElem, operations);
		return operations;
	}
	
}
