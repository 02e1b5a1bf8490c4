/*
 * Details section for an entity, marked deprecated: it orders role groups, adds a source, target
 * or loop reference to each relationship role's general properties relative to the entity being
 * documented, and hides roles whose relationship does not touch that entity.
 */
package com.cyderex.ide.core.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.IModelDocProperty;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.core.modeldoc.sheets.EntityDocSheet;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.map.ListOrderedMap;

@Deprecated
public final class EntityDetailsSection extends WebMLDetailsSection
{

	public EntityDetailsSection(IMFElement mainModel, ModelDocSheet ownerModelDocSheet,
			IModelDocContext modelDocContext, ListOrderedMap childrenMap)
	{
		super(mainModel, ownerModelDocSheet, modelDocContext, childrenMap);
	}

	@Override
	protected List<SheetChildrenMapKey> sortKeys(List input)
	{
		// The incoming-roles key is removed and not re-added, so that group is left out; outgoing
		// then looping are appended last. Each remove drops only the first match, and both keys
		// are appended even when the input lacked them.
		List<SheetChildrenMapKey> list = new ArrayList<SheetChildrenMapKey>(input);
		list.remove(EntityDocSheet.INCOMING_ROLES_KEY);
		list.remove(EntityDocSheet.OUTGOING_ROLES_KEY);
		list.remove(EntityDocSheet.LOOPING_ROLES_KEY);
		list.add(EntityDocSheet.OUTGOING_ROLES_KEY);
		list.add(EntityDocSheet.LOOPING_ROLES_KEY);
		return list;
	}

	@Override
	protected List<IModelDocProperty> createModelDocPropertyList(IMFElement element,
			IMFElement mainModel, ModelDocAttributeType docAttributeType)
	{
		List<IModelDocProperty> list = new ArrayList<IModelDocProperty>(super
				.createModelDocPropertyList(element, mainModel, docAttributeType));
		if (docAttributeType == ModelDocAttributeType.GENERAL && element instanceof IRelationshipRole)
		{
			IRelationshipRole role = (IRelationshipRole) element;
			IEntity sourceEntity = DataModelHelper.getSourceEntity(role);
			// A missing entity yields a null id, which is passed on to the property factory.
			String srcId = sourceEntity != null ? sourceEntity.valueOf("@id") : null;
			IEntity targetEntity = DataModelHelper.getTargetEntity(role);
			String tgxId = targetEntity != null ? targetEntity.valueOf("@id") : null;
			// Entities are compared by identity. For a relationship from A to B, documenting A
			// adds Target Entity B, documenting B adds Source Entity A, and a relationship from A
			// to A adds Loop on Entity A; a role touching neither adds nothing.
			if (sourceEntity == mainModel)
			{
				if (sourceEntity == targetEntity)
				{
					list.add(modelDocContext.getModelDocPropertyFactory()
							.createConstantIdRefsModelDocProperty(tgxId, "Loop on Entity",
									IModelDocProperty.IdRefType.FULL_PATH));
				}
				else
				{
					list.add(modelDocContext.getModelDocPropertyFactory()
							.createConstantIdRefsModelDocProperty(tgxId, "Target Entity",
									IModelDocProperty.IdRefType.FULL_PATH));
				}
			}
			else if (targetEntity == mainModel)
			{
				list.add(modelDocContext.getModelDocPropertyFactory()
						.createConstantIdRefsModelDocProperty(srcId, "Source Entity",
								IModelDocProperty.IdRefType.FULL_PATH));
			}
		}
		return list;
	}

	@Override
	protected boolean isRelevant(ModelDocSheet.ChildInfo childInfo, SheetChildrenMapKey key,
			IMFElement mainModel)
	{
		if (!super.isRelevant(childInfo, key, mainModel))
		{
			return false;
		}
		IMFElement element = childInfo.element;
		if (element instanceof IRelationshipRole)
		{
			// The role's parent element is cast to IRelationship, so roles are expected to sit
			// directly under a relationship.
			IRelationship rel = (IRelationship) element.getParentElement();
			if (rel.getSourceEntity() != mainModel && rel.getTargetEntity() != mainModel)
			{
				return false;
			}
		}
		return true;
	}
}
