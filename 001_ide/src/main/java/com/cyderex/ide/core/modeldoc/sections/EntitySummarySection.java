/*
 * Summary section for an entity: it moves the role groups to the end, places anchors for the
 * children it lists, and renders incoming, outgoing and looping role groups as a three-column card
 * of role, source entity and target entity, leaving other groups to the superclass. It also names
 * the primary properties for attributes.
 */
package com.cyderex.ide.core.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;
import com.cyderex.commons.mf.modeldoc.model.Card;
import com.cyderex.commons.mf.modeldoc.model.Cell;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.core.modeldoc.sheets.EntityDocSheet;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang.StringUtils;

public final class EntitySummarySection extends WebMLSummarySection {

	public EntitySummarySection(IMFElement model, ModelDocSheet ownerModelDocSheet,
			IModelDocContext modelDocContext, ListOrderedMap childrenMap) {
		super(model, ownerModelDocSheet, modelDocContext, childrenMap);
	}

	@Override
	protected List<SheetChildrenMapKey> sortKeys(List input) {
		// The three role keys are moved to the end in incoming, outgoing, looping order; each is
		// appended even if the input did not contain it.
		List<SheetChildrenMapKey> list = new ArrayList<>(input);
		list.remove(EntityDocSheet.INCOMING_ROLES_KEY);
		list.remove(EntityDocSheet.OUTGOING_ROLES_KEY);
		list.remove(EntityDocSheet.LOOPING_ROLES_KEY);
		list.add(EntityDocSheet.INCOMING_ROLES_KEY);
		list.add(EntityDocSheet.OUTGOING_ROLES_KEY);
		list.add(EntityDocSheet.LOOPING_ROLES_KEY);
		return list;
	}

	@Override
	protected void fillSummaryCard(AbstractContainer container, SheetChildrenMapKey key,
			List<ModelDocSheet.ChildInfo> children, IMFElement mainModel) {
		boolean isIncomingRole = EntityDocSheet.INCOMING_ROLES_KEY.equals(key);
		boolean isOutgoingRole = EntityDocSheet.OUTGOING_ROLES_KEY.equals(key);
		boolean isLoopingRole = EntityDocSheet.LOOPING_ROLES_KEY.equals(key);
		// Anchors are skipped for every child of the incoming group, and for roles whose
		// relationship has the documented entity at neither end.
		for (ModelDocSheet.ChildInfo child : children) {
			if (isIncomingRole) {
				continue;
			}
			if (child.element instanceof IRelationshipRole) {
				IRelationship rel = (IRelationship) ((IRelationshipRole) child.element).getParentElement();
				if (rel.getSourceEntity() != mainModel && rel.getTargetEntity() != mainModel) {
					continue;
				}
			}
			String anchorName = modelDocContext.placeAnchor(sectionType, child.element, getSheetId(),
					getSheetKind());
			container.placeAnchor(anchorName);
		}
		if (isIncomingRole || isOutgoingRole || isLoopingRole) {
			// Spaces are removed from the key value to form the card id and name, so a value "A B"
			// becomes "AB".
			String keyValue = StringUtils.replace(key.value, " ", "");
			Card summaryCard = container.addCard(keyValue, keyValue);
			summaryCard.addColumn("Role");
			summaryCard.addColumn("Source Entity");
			summaryCard.addColumn("Target Entity");
			summaryCard.setHideCardHeader(true);
			// Rows are built for every child, including incoming ones and those skipped for
			// anchors above; each child in a role group must be an IRelationshipRole or the cast
			// fails.
			for (ModelDocSheet.ChildInfo child : children) {
				IRelationshipRole role = (IRelationshipRole) child.element;
				Card.Row row = summaryCard.addRow();
				
				Cell cell0 = row.addCell("Role", "Role");
				cell0.addItem(modelDocContext.getText(child.element), null, null, true,
						modelDocContext.getImagePath(child.element), null, null);
				cell0.addComment(child.comments);

				Cell sourceCell = row.addCell("Source Entity", "Source");
				IEntity sourceEntity = DataModelHelper.getSourceEntity(role);
				// Each entity cell pairs a from or to label with the entity's path elements.
				sourceCell.addDiv("Label").addLabel("from");
				sourceCell.addDiv("Element").addPathElements(sourceEntity, true,
						null);

				Cell targetCell = row.addCell("Target Entity", "Target");
				IEntity targetEntity = DataModelHelper.getTargetEntity(role);
				targetCell.addDiv("Label").addLabel("to");
				targetCell.addDiv("Element").addPathElements(targetEntity, true,
						null);
			}
		} else {
			super.fillSummaryCard(container, key, children, mainModel);
		}
	}

	protected List<String> getPrimaryPropertyIds(String keyValue) {
		// Null means no primary properties; only "Attribute" gets a new list of key, type,
		// contentType and derivationQuery in that order.
		if (!"Attribute".equals(keyValue)) {
			return null;
		}
		List<String> list = new ArrayList<>();
		list.add("key");
		list.add("type");
		list.add("contentType");
		list.add("derivationQuery");
		return list;
	}
}
