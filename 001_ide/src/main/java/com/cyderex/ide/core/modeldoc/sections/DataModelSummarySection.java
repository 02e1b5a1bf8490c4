/*
 * Summary section for a data model: keeps the inherited relevance rules, hides anything nested
 * inside a db:Database element, and names the primary properties shown for entities.
 */
package com.cyderex.ide.core.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.map.ListOrderedMap;

public class DataModelSummarySection extends WebMLSummarySection {

	public DataModelSummarySection(IMFElement mainModel, ModelDocSheet ownerModelDocSheet,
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
		// Only ancestors are tested, so a Database element itself stays relevant while its
		// descendants are hidden.
		if (element.selectSingleElement("ancestor::*[self::db:Database]") != null) {
			return false;
		}
		return true;
	}

	protected List<String> getPrimaryPropertyIds(String keyValue) {
		// Null means no primary properties for that key; for "Entity" a new list of duration then
		// derivationQuery is returned.
		if (!"Entity".equals(keyValue)) {
			return null;
		}
		List<String> list = new ArrayList<>();
		list.add("duration");
		list.add("derivationQuery");
		return list;
	}

}
