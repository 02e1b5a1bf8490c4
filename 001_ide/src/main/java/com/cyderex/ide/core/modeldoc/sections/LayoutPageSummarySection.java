/*
 * Summary section for layout page documentation: it uses the layout page sheet's key ordering and,
 * after the base relevance check, excludes rows, cells and grids, so these grid parts get no
 * summary entries.
 */
package com.cyderex.ide.core.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;
import com.cyderex.ide.core.modeldoc.sheets.LayoutPageDocSheet;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;

import java.util.List;

import org.apache.commons.collections.map.ListOrderedMap;

public class LayoutPageSummarySection extends WebMLSummarySection {
	
	public LayoutPageSummarySection(IMFElement mainModel, ModelDocSheet ownerModelDocSheet,
			IModelDocContext modelDocContext, ListOrderedMap childrenMap) {
		super(mainModel, ownerModelDocSheet, modelDocContext, childrenMap);
	}
	
	@Override
	protected List<SheetChildrenMapKey> sortKeys(List<SheetChildrenMapKey> input) {
		// Uses the same ordering as the layout page sheet, so the summary follows that sheet's key
		// order.
		return LayoutPageDocSheet.sortKeys(input);
	}
	
	@Override
	protected boolean isRelevant(ModelDocSheet.ChildInfo childInfo, SheetChildrenMapKey key, IMFElement mainModel) {
		if (!super.isRelevant(childInfo, key, mainModel)) {
			return false;
		}
		IMFElement element = childInfo.element;
		// Any of the three grid types is enough to exclude the child.
		if (element instanceof IRow || element instanceof ICell || element instanceof IGrid) {
			return false;
		}
		return true;
	}
}
