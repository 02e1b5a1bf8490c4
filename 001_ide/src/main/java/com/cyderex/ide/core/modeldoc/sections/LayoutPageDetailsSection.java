/*
 * Details section for layout page documentation. It orders keys the same way as the layout page
 * sheet and drops row elements after the base relevance check. Property lists are produced only
 * for the element and attribute-type pairs that LayoutPagePropertySection.isAvailable accepts, so
 * the details and property sections apply one rule.
 */
package com.cyderex.ide.core.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.IModelDocProperty;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;
import com.cyderex.ide.core.modeldoc.sheets.LayoutPageDocSheet;
import com.cyderex.ide.model.IRow;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.map.ListOrderedMap;

public final class LayoutPageDetailsSection extends WebMLDetailsSection {
		
	
	public LayoutPageDetailsSection(IMFElement mainModel, ModelDocSheet ownerModelDocSheet, IModelDocContext modelDocContext,
			ListOrderedMap childrenMap) {
		super(mainModel, ownerModelDocSheet, modelDocContext, childrenMap);
	}

	@Override
	protected List<SheetChildrenMapKey> sortKeys(List input) {
		// Delegating to the sheet keeps this section's key order the same as the layout page
		// sheet's.
		return LayoutPageDocSheet.sortKeys(input);
	}
	
	@Override
	protected List<IModelDocProperty> createModelDocPropertyList(IMFElement element, IMFElement mainModel, ModelDocAttributeType docAttributeType) {
		// Rejected pairs get an empty, mutable list without calling the base method. For example,
		// a non-property element with GENERAL gives an empty list.
		if (!LayoutPagePropertySection.isAvailable(element, docAttributeType)) {
			return new ArrayList<IModelDocProperty>();
		}
		// The base result is copied, so the caller receives its own list.
		return new ArrayList<IModelDocProperty>(super.createModelDocPropertyList(element, mainModel, docAttributeType));
	}
	
	@Override
	protected boolean isRelevant(ModelDocSheet.ChildInfo childInfo, SheetChildrenMapKey key, IMFElement mainModel) {
		if (!super.isRelevant(childInfo, key, mainModel)) {
			return false;
		}
		IMFElement element = childInfo.element;
		// Rows are excluded only after the base check has accepted the child.
		if (element instanceof IRow) {
			return false;
		}
		return true;
	}
}
