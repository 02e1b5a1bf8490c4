/*
 * Details section for a data model that, on top of the inherited relevance rules, leaves out
 * relationship roles and every element that is, or sits inside, a db:Database element.
 */
package com.cyderex.ide.core.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;
import com.cyderex.ide.model.IRelationshipRole;

import org.apache.commons.collections.map.ListOrderedMap;

public final class DataModelDetailsSection extends WebMLDetailsSection {

	public DataModelDetailsSection(IMFElement mainModel, ModelDocSheet ownerModelDocSheet,
			IModelDocContext modelDocContext, ListOrderedMap childrenMap) {
		super(mainModel, ownerModelDocSheet, modelDocContext, childrenMap);
	}

	@Override
	protected boolean isRelevant(ModelDocSheet.ChildInfo childInfo, SheetChildrenMapKey key,
			IMFElement mainModel) {
		if (!super.isRelevant(childInfo, key, mainModel)) {
			return false;
		}
		IMFElement element = childInfo.element;
		if (element instanceof IRelationshipRole) {
			return false;
		}
		// ancestor-or-self also excludes the Database element itself, unlike the summary section,
		// which checks only ancestors.
		if (element.selectSingleElement("ancestor-or-self::*[self::db:Database]") != null) {
			return false;
		}
		return true;
	}
}
