/*
 * Re-validates the user services element after a change and returns the corrections as one
 * undoable batch, or null when nothing changed. If the user class no longer has User in its
 * ancestry, it clears the class and the attribute list; otherwise it filters attributes to the ids
 * the class allows. It adds a Login operation whenever the domain model has a service class. It
 * also trims association role chains that no longer navigate from the user class. The static
 * helpers are public, so other code can reuse the same ancestry test and candidate lists.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDataServices;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IMFSpecialBehavior;
import com.cyderex.ide.model.IUserServiceOperation;
import com.cyderex.ide.model.IUserServices;
import com.cyderex.ide.model.MFSpecialBehaviorProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class UserServicesPostUpdateStrategy extends
		AbstractWebMLPostUpdateStrategy<IUserServices> {

	@Override
	protected RedoUndoOperations postUpdateChanges(IUserServices elem, IMFRootElement rootElem) {
		// An element detached from any root gets no corrections.
		if (elem.getRootElement() == null) {
			return null;
		}
		RedoUndoOperations operations = new RedoUndoOperations();
		IDomainClass userClass = elem.getUserDomainClass();
		// A class is valid only if its own id, or an ancestor's id, is User; otherwise both
		// references are reset to null.
		if (userClass == null || !isUserSubClass(userClass)) {
			Operations.changeAttributeValue(elem, "userClass", null, operations, rootElem);
			Operations.changeAttributeValue(elem, "attributes", null, operations, rootElem);
		} else {
			String oldAttrs = elem.valueOf("@attributes");
			if (!Strings.isNullOrEmpty(oldAttrs)) {
				Collection<String> availableAttributes = getAvailableAttributeIds(userClass);
				List<String> newAttributes = Lists.newArrayList();
				// Example: old value "b a  b x" with x unavailable keeps b and a, skips the second
				// b, drops x, then sorting yields "a b".
				for (String id : Splitter.on(' ').omitEmptyStrings().split(oldAttrs)) {
					if (newAttributes.contains(id)) {
						continue;
					}
					if (availableAttributes.contains(id)) {
						newAttributes.add(id);
					}
				}
				Collections.sort(newAttributes);
				oldAttrs = Joiner.on(' ').join(newAttributes);
				// The value is written back even when unchanged; if no id survives, it becomes an
				// empty string, not null.
				Operations.changeAttributeValue(elem, "attributes", oldAttrs, operations, rootElem);
			}
		}
		
		// This step runs whatever the user class check decided.
		IDataServices dataService = elem.getWebProject().getDomainModel().getDataServices();
		boolean hasServiceClass = dataService != null && !dataService.getServiceClassList().isEmpty();
		// A Login operation is required only when at least one service class exists; a missing
		// data services element counts as none.
		if (hasServiceClass) {
			boolean found = false;
			for (IUserServiceOperation op : elem.getUserServiceOperationList()) {
				if (IUserServiceOperation.Type.Login == op.getType()) {
					found = true;
					break;
				}
			}
			
			if (!found) {
                // The new operation comes from the webml model factory and gets only its type set
                // before being added under elem.
                MFElement userServiceOpElem = (MFElement) MFRegistry.getModelFactory("webml").createElement(IUserServiceOperation.class);
                userServiceOpElem.setAttribute("type", IUserServiceOperation.Type.Login.code);
                Operations.addNode(userServiceOpElem, elem, null, false, operations, rootElem);
			}
		}
		
		// Chains are checked only for a valid user class; otherwise associationRoles is left as
		// is.
		if (userClass != null && isUserSubClass(userClass)) {
			String associationRoles = elem.valueOf("@associationRoles");
			if (!Strings.isNullOrEmpty(associationRoles)) {
				List<String> chains = Lists.newArrayList();
				// Chains are separated by spaces, and each one is a dot-separated path of role ids
				// walked from the user class.
				for (String chain : Splitter.on(' ').split(associationRoles)) {
					IDomainClass prevClass = userClass;
					List<String> resolvedRoles = Lists.newArrayList();
					for (String roleId : Splitter.on('.').split(chain)) {
						IAssociationRole role = (IAssociationRole) rootElem.getElementById(roleId);
						// Each role must start at the current class or one of its ancestors. On
						// success the walk moves on to the role's target class.
						if (getAvailableAssociationRolesForChain(prevClass).contains(role)) {
							resolvedRoles.add(roleId);
							prevClass = role.getTargetDomainClass();
						} else {
							// One bad step discards the whole chain rather than keeping its valid
							// prefix: for a.b.c, if b does not start from a's target, nothing of
							// the chain survives.
							resolvedRoles.clear();
							break;
						}
					}
					if (!resolvedRoles.isEmpty()) {
						chains.add(Joiner.on('.').join(resolvedRoles));
					}
				}
				String newChain = Joiner.on(' ').join(chains);
				// The attribute is written only when the rebuilt list differs, so an intact value
				// adds no operation.
				if (!newChain.equals(associationRoles)) {
					Operations.changeAttributeValue(elem, "associationRoles", newChain, operations, rootElem);
				}
			}
		}
		
		return operations.isEmpty() ? null : operations;
	}	
	
	/**
	 * Starts a fresh visited set per call, so the recursion stops on a superclass chain that
	 * loops.
	 */
	public static final boolean isUserSubClass(IDomainClass domainClass) {
		Set<IDomainClass> seen = Sets.newHashSet();
		return doIsUserSubClass(domainClass, seen);
	}

	private static final boolean doIsUserSubClass(IDomainClass domainClass, Set<IDomainClass> seen) {
		String id = domainClass.valueOf("@id");
		if ("User".equals(id)) {
			return true;
		}
		// A class already visited means the chain has come back on itself, so that path ends with
		// false.
		if (seen.contains(domainClass)) {
			return false;
		}
		seen.add(domainClass);
		IDomainClass superDomainClass = domainClass.getSuperDomainClass();
		if (superDomainClass != null && doIsUserSubClass(superDomainClass, seen)) {
			return true;
		}
		return false;
	}	

	/**
	 * Collects ids from all the class's attributes, skipping those with a derivation query, keys,
	 * create and update timestamps, and the fixed credential and token ids. Because the result is
	 * a set, duplicate ids collapse.
	 */
	public static Collection<String> getAvailableAttributeIds(IDomainClass domainClass) {
		Collection<String> attrIds = Sets.newHashSet();
		List<IAttribute> attributes = domainClass.getAllAttributeList();
		for (IAttribute attr : attributes) {
			if (attr.hasDerivationQuery() || attr.isKey()) {
				continue;
			}
			IMFSpecialBehavior specialBehavior = attr.getSpecialBehavior();
			if (MFSpecialBehaviorProvider.CREATE_TIMESTAMP == specialBehavior ||
					MFSpecialBehaviorProvider.UPDATE_TIMESTAMP == specialBehavior) {
				continue;
			}
			String id = attr.valueOf("@id");
			if ("userName".equals(id) || "password".equals(id) || "token".equals(id) ||
					"tokenExpirationDate".equals(id) || "secretKey".equals(id)) { 
				continue;
			}
			attrIds.add(id);
		}
		return attrIds;
	}	

	/**
	 * Lists roles whose source is the given class or one of its ancestors. A null class yields an
	 * empty list, so a chain step following a role with no target class is rejected.
	 */
	public static List<IAssociationRole> getAvailableAssociationRolesForChain(IDomainClass srcDomainClass) {
		if (srcDomainClass == null) {
			return Collections.emptyList();
		}
		Set<IDomainClass> domainClasses = Sets.newHashSet(srcDomainClass.getAncestorDomainClassList());
		domainClasses.add(srcDomainClass);
		List<IAssociationRole> roles = Lists.newArrayList();
		// Both ends of every association are checked, so one association can contribute two roles.
		for (IAssociation rel : srcDomainClass.<IAssociation>getElementsByQualifiedName("Association")) {
			IAssociationRole role = rel.getAssociationRole1();
			if (role != null && domainClasses.contains(role.getSourceDomainClass())) {
				roles.add(role);
			}
			role = rel.getAssociationRole2();
			if (role != null && domainClasses.contains(role.getSourceDomainClass())) {
				roles.add(role);
			}
		}
		return roles;
	}	

}
