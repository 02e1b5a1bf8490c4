/*
 * Builds the documentation sheet for an entity. It groups the relationship roles that touch the
 * entity into incoming, outgoing and looping lists and stores them under custom keys of the
 * children map before the standard traversal runs. A role found among both the incoming and the
 * outgoing roles counts as looping and is removed from the other two, so it appears under one key
 * only. The summary section reads that children map, and no details section object is created.
 */
package com.cyderex.ide.core.modeldoc.sheets;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.sections.DetailsSection;
import com.cyderex.commons.mf.modeldoc.sections.PropertySection;
import com.cyderex.commons.mf.modeldoc.sections.SummarySection;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.core.modeldoc.sections.EntityPropertySection;
import com.cyderex.ide.core.modeldoc.sections.EntitySummarySection;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IRelationshipRole;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public final class EntityDocSheet extends StandardDocSheet {
    /**
     * Custom children-map keys for the three role groups that fillElementMap fills; they are
     * public constants, so other code can look up the same groups.
     */
    public static final SheetChildrenMapKey.CustomKey INCOMING_ROLES_KEY = new SheetChildrenMapKey.CustomKey(
            "Incoming Role");

    public static final SheetChildrenMapKey.CustomKey OUTGOING_ROLES_KEY = new SheetChildrenMapKey.CustomKey(
            "Outgoing Role");

    public static final SheetChildrenMapKey.CustomKey LOOPING_ROLES_KEY = new SheetChildrenMapKey.CustomKey(
            "Looping Role");

    public EntityDocSheet(IMFElement model, String id,
                          IModelDocContext modelDocContext) {
        super(model, id, modelDocContext);
    }

    protected void fillElementMap(IMFElement model,
                                  Map<SheetChildrenMapKey, List<IMFElement>> elementMap,
                                  Set<SheetChildrenMapKey> customSortedKeys,
                                  Set<IMFElement> visitedElements) {
        // The cast is unchecked, so the model passed in must implement IEntity or a
        // ClassCastException is thrown.
        IEntity entity = (IEntity) model;
        List<IRelationshipRole> incRoles = new ArrayList<IRelationshipRole>(
                DataModelHelper.getAllIncomingRelationshipRoles(entity));
        List<IRelationshipRole> outRoles = new ArrayList<IRelationshipRole>(
                DataModelHelper.getAllOutgoingRelationshipRoles(entity));
        // Example: incoming {A, B} and outgoing {B, C} give loop {B}, and the two removals below
        // leave incoming {A} and outgoing {C}.
        List<IRelationshipRole> loopRoles = new ArrayList<IRelationshipRole>(
                CollectionUtils.intersection(incRoles, outRoles));
        // The helper results were copied into new ArrayLists above, so these removals change only
        // the local lists.
        incRoles.removeAll(loopRoles);
        outRoles.removeAll(loopRoles);
        // fill incoming roles suckable elements
        List<IMFElement> incomingRoleList = new ArrayList<IMFElement>();
        for (IRelationshipRole role : incRoles) {
            // Each role's parsed elements collect in incomingRoleList; the same visited set is
            // passed to every parseChildren call here and to the super call at the end.
            parseChildren(role, elementMap, customSortedKeys, visitedElements,
                    incomingRoleList);
        }
        // Stores the gathered list under INCOMING_ROLES_KEY, passing customSortedKeys along with
        // the map.
        addCustomSortedList(incomingRoleList, INCOMING_ROLES_KEY, elementMap,
                customSortedKeys);
        // fill outgoing roles suckable elements
        List<IMFElement> outgoingRoleList = new ArrayList<IMFElement>();
        for (IRelationshipRole role : outRoles) {
            parseChildren(role, elementMap, customSortedKeys, visitedElements,
                    outgoingRoleList);
        }
        addCustomSortedList(outgoingRoleList, OUTGOING_ROLES_KEY, elementMap,
                customSortedKeys);
        // fill looping roles suckable elements
        List<IMFElement> loopingRoleList = new ArrayList<IMFElement>();
        for (IRelationshipRole role : loopRoles) {
            parseChildren(role, elementMap, customSortedKeys, visitedElements,
                    loopingRoleList);
        }
        addCustomSortedList(loopingRoleList, LOOPING_ROLES_KEY, elementMap,
                customSortedKeys);
        // filling up elements map
        super.fillElementMap(model, elementMap, customSortedKeys,
                visitedElements);
    }

    public final boolean showChildrenOnlyInDetailsSection(IMFElement element) {
        // True for a Relationship element or for anything nested inside one; declared final, so
        // subclasses cannot change this rule.
        if(element.selectSingleElement("ancestor-or-self::*[self::Relationship]")!=null)
            return true;
        return false;
    }

    protected PropertySection createPropertySection(IMFElement model) {
        return new EntityPropertySection(model, this, modelDocContext);
    }

    protected final SummarySection createSummarySection(IMFElement model) {
        return new EntitySummarySection(model, this, modelDocContext,
                getChildrenMap());
    }

    protected DetailsSection createDetailsSection(IMFElement model) {
        // Returns null, so this sheet has no details section object.
        return null;
    }
}
