package com.cyderex.commons.mf.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.map.ListOrderedMap;

/**
 * A section listing the children that the sheet grouped in its children map
 * (key -> (children, type label)).
 */
public abstract class AbstractChildrenSection extends AbstractSection {

	protected final ListOrderedMap childrenMap;

	protected AbstractChildrenSection(String sectionType, IMFElement mainModel, ModelDocSheet ownerModelDocSheet,
			IModelDocContext modelDocContext, ListOrderedMap childrenMap) {
		super(sectionType, mainModel, ownerModelDocSheet, modelDocContext);
		this.childrenMap = childrenMap != null ? childrenMap : new ListOrderedMap();
	}

	/** The order of the groups (keys missing from the map are skipped). */
	protected List<SheetChildrenMapKey> sortKeys(List<SheetChildrenMapKey> input) {
		return new ArrayList<SheetChildrenMapKey>(input);
	}

	/** Whether the child is listed under the key. */
	protected boolean isRelevant(ModelDocSheet.ChildInfo childInfo, SheetChildrenMapKey key, IMFElement mainModel) {
		return childInfo != null && childInfo.element != null;
	}

	@SuppressWarnings("unchecked")
	protected final List<SheetChildrenMapKey> getSortedKeys() {
		return sortKeys(new ArrayList<SheetChildrenMapKey>(childrenMap.keyList()));
	}

	@SuppressWarnings("unchecked")
	protected final Pair<List<ModelDocSheet.ChildInfo>, String> getGroup(SheetChildrenMapKey key) {
		return (Pair<List<ModelDocSheet.ChildInfo>, String>) childrenMap.get(key);
	}

	/** The relevant children of a group (only the commented ones when uncommented ones are hidden). */
	protected final List<ModelDocSheet.ChildInfo> getRelevantChildren(SheetChildrenMapKey key, List<ModelDocSheet.ChildInfo> children,
			boolean onlyCommented) {
		List<ModelDocSheet.ChildInfo> list = new ArrayList<ModelDocSheet.ChildInfo>();
		for (ModelDocSheet.ChildInfo child : children) {
			if ((!onlyCommented || child.isCommented()) && isRelevant(child, key, mainModel)) {
				list.add(child);
			}
		}
		return list;
	}

	/** The title of a group, null when hidden. */
	protected final String getGroupTitle(SheetChildrenMapKey key, String typeLabel) {
		if (key.isTitleHidden()) {
			return null;
		}
		return key instanceof SheetChildrenMapKey.CustomKey || typeLabel == null ? key.getLabel() : typeLabel;
	}
}
