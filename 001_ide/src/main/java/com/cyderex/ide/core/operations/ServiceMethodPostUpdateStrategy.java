/*
 * After a service method changes, trims its assignedUserAssociationRoles attribute down to the ids
 * of roles that can still be assigned. Only create methods with a non-empty value are checked.
 * Each space-separated id is looked up in the root. It is kept if it resolves to a role from
 * getAvailableRolesForChain and has not been kept already, and dropped otherwise. If anything was
 * dropped, the attribute is rewritten through Operations.changeAttributeValue, so the edit is
 * recorded in the returned undo/redo operations, which are empty when nothing changed.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.core.DataServiceMethodType;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IServiceMethod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class ServiceMethodPostUpdateStrategy extends AbstractWebMLPostUpdateStrategy<IServiceMethod> {

	/*--[ public methods ]-----------------------------------------*/

	@Override
	protected RedoUndoOperations postUpdateChanges(IServiceMethod sMethod, IMFRootElement root) {
		RedoUndoOperations undoRedoOperations = new RedoUndoOperations();
		if (DataServiceMethodType.CREATE == sMethod.getMethod()) {
			String assignedUserAssociationRoles = sMethod.valueOf("@assignedUserAssociationRoles");
			if (!Strings.isNullOrEmpty(assignedUserAssociationRoles)) {
				List<IAssociationRole> assignableRoles = getAvailableRolesForChain(sMethod);
				List<String> newAssignedUserAssociationRoles = Lists.newArrayList();
				// Set whenever an id is dropped, so the attribute is rewritten only when its
				// content shrinks. For example, "r1 r2 r1" with both roles assignable becomes "r1
				// r2".
				boolean updatedValue = false; 
				for (String roleId: Splitter.on(' ').split(assignedUserAssociationRoles)) {
					IMFElement elem = root.getElementById(roleId);
					// An id that resolves to nothing, or to an element that is not assignable,
					// fails the contains check and is dropped.
					if (assignableRoles.contains(elem) && !newAssignedUserAssociationRoles.contains(roleId)) {
						newAssignedUserAssociationRoles.add(roleId);
					} else {
						updatedValue = true;
					}
				}
				if (updatedValue) {
					Operations.changeAttributeValue(
							sMethod, 
							"assignedUserAssociationRoles", 
							Joiner.on(' ').join(newAssignedUserAssociationRoles), 
							undoRedoOperations, 
							root);
				}
			}
		}
		return undoRedoOperations;
	}

	/**
	 * Narrows the roles that DomainModelHelper reports for the method's domain class to those
	 * whose target is the user domain class or one of its ancestors.
	 */
	public static List<IAssociationRole> getAvailableRolesForChain(IServiceMethod sMethod) {
		// Get the target domain class of the chain from the user element
		IDomainClass userDomainClass = sMethod.getWebProject().
			getDomainModel().getUserServices().getUserDomainClass();
		// A hash set of the user class and its ancestors makes the membership checks in the loop
		// below fast.
		Collection<IDomainClass> userDomainClasses = Sets.newHashSet();
		userDomainClasses.addAll(userDomainClass.getAncestorDomainClassList());
		userDomainClasses.add(userDomainClass);
		// The roles are copied into a new list, so entries can be removed through its iterator
		// without touching the helper's collection.
		List<IAssociationRole> assignableRoles = new ArrayList<IAssociationRole>(DomainModelHelper.getAvailableRolesForChain(sMethod.getDomainClass()));
		Iterator<IAssociationRole> ar = assignableRoles.iterator();
		while (ar.hasNext()) {
			IAssociationRole currentAR = ar.next(); 
			// For example, if the user class extends a base class, a role targeting the base class
			// is kept and a role targeting an unrelated class is removed.
			if (!userDomainClasses.contains(currentAR.getTargetDomainClass())) {
				ar.remove();
			}
		}
		return assignableRoles;
	}

}
