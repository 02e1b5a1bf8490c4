/*
 * Documents one domain class. Its association roles are split into incoming-only, outgoing-only
 * and looping groups, each collected into its own custom-sorted list under a fixed custom key.
 * After the role groups are collected, the inherited walk fills the remaining lists. The summary
 * section then receives the resulting children map, and no details section object is built.
 */
package com.cyderex.ide.core.modeldoc.sheets;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.sections.DetailsSection;
import com.cyderex.commons.mf.modeldoc.sections.PropertySection;
import com.cyderex.commons.mf.modeldoc.sections.SummarySection;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;
import com.cyderex.ide.core.DomainClassHelper;
import com.cyderex.ide.core.modeldoc.sections.DomainClassPropertySection;
import com.cyderex.ide.core.modeldoc.sections.DomainClassSummarySection;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IDomainClass;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public final class DomainClassDocSheet extends StandardDocSheet {

	/**
	 * Fixed keys for the three role groups. Each is registered once per walk, and insertList
	 * rejects a second non-empty list under the same key.
	 */
	public static final SheetChildrenMapKey.CustomKey INCOMING_ROLES_KEY = new SheetChildrenMapKey.CustomKey("Incoming Role");
	public static final SheetChildrenMapKey.CustomKey OUTGOING_ROLES_KEY = new SheetChildrenMapKey.CustomKey("Outgoing Role");
	public static final SheetChildrenMapKey.CustomKey LOOPING_ROLES_KEY = new SheetChildrenMapKey.CustomKey("Looping Role");
	
	public DomainClassDocSheet(IMFElement model, String id, IModelDocContext modelDocContext) {
		super(model, id, modelDocContext);
	}
	
	@SuppressWarnings("unchecked")
	protected void fillElementMap(IMFElement model, Map<SheetChildrenMapKey, List<IMFElement>> elementMap, Set<SheetChildrenMapKey> customSortedKeys, Set<IMFElement> visitedElements) {
		
		IDomainClass entity = (IDomainClass) model;
		
		// Roles that are both incoming and outgoing count as looping and are removed from the
		// other two groups. For example, incoming {r1, r2} and outgoing {r2, r3} give looping
		// {r2}, incoming {r1} and outgoing {r3}.
		List<IAssociationRole> incRoles = new ArrayList<>(DomainClassHelper.getAllIncomingAssociationRoles(entity));
		List<IAssociationRole> outRoles = new ArrayList<>(DomainClassHelper.getAllOutgoingAssociationRoles(entity));
		List<IAssociationRole> loopRoles = new ArrayList<>(CollectionUtils.intersection(incRoles, outRoles));
		incRoles.removeAll(loopRoles);
		outRoles.removeAll(loopRoles);
		
		List<IMFElement> incomingRoleList = new ArrayList<>();
		for (IAssociationRole role : incRoles) {
			// Each role and the descendants the walk accepts are added to the group list. Roles
			// enter the shared visited set, so the later standard walk does not list them again
			// under tag keys.
			parseChildren(role, elementMap, customSortedKeys, visitedElements, incomingRoleList);
		}
		// The list is registered only after it is filled. If no list with elements is already
		// stored under the key, the assertion in insertList holds.
		addCustomSortedList(incomingRoleList, INCOMING_ROLES_KEY, elementMap, customSortedKeys);
		
		List<IMFElement> outgoingRoleList = new ArrayList<>();
		for (IAssociationRole role : outRoles) {
			parseChildren(role, elementMap, customSortedKeys, visitedElements, outgoingRoleList);
		}
		addCustomSortedList(outgoingRoleList, OUTGOING_ROLES_KEY, elementMap, customSortedKeys);
		
		List<IMFElement> loopingRoleList = new ArrayList<>();
		for (IAssociationRole role : loopRoles) {
			parseChildren(role, elementMap, customSortedKeys, visitedElements, loopingRoleList);
		}
		addCustomSortedList(loopingRoleList, LOOPING_ROLES_KEY, elementMap, customSortedKeys);
		
		// Runs last so the role groups have already claimed their elements through the visited
		// set.
		super.fillElementMap(model, elementMap, customSortedKeys, visitedElements);
	}
	
	
	/**
	 * True for any element that is an Association or lies inside one, so the children of such
	 * elements are gathered under that element's sub-elements key.
	 */
	public final boolean showChildrenOnlyInDetailsSection(IMFElement element) {
		if (element.selectSingleElement("ancestor-or-self::*[self::Association]") != null) {
			return true;
		}
		return false;
	}	

	
	protected PropertySection createPropertySection(IMFElement model) {
		return new DomainClassPropertySection(model, this, modelDocContext);
	}
	
	protected final SummarySection createSummarySection(IMFElement model) {
		return new DomainClassSummarySection(model, this, modelDocContext, getChildrenMap());
	}
	
	/**
	 * Returns no details section object for this sheet kind.
	 */
	protected DetailsSection createDetailsSection(IMFElement model) {
		return null;
	}
	
}
