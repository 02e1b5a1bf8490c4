/*
 * Holds, per unit @id, the attribute, field and link ids available for layout; LayoutHelper's fast
 * paths and template results fill it, and callers then read it back one unit at a time.
 */
package com.cyderex.ide.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LayoutSubElements {
	private Map<String, List<String>> attrIds = new HashMap<String, List<String>>();
	private Map<String, List<String>> fieldIds = new HashMap<String, List<String>>();
	private Map<String, List<String>> linkIds = new HashMap<String, List<String>>();

	/**
	 * Adding replaces any list already stored for the unit rather than merging with it.
	 */
	public void addLayoutAttributeIds(String unitId, List<String> ids) {
		attrIds.put(unitId, ids);
	}

	public void addLayoutFieldIds(String unitId, List<String> ids) {
		fieldIds.put(unitId, ids);
	}

	public void addLayoutLinkIds(String unitId, List<String> ids) {
		linkIds.put(unitId, ids);
	}

	/**
	 * Returns the stored list itself, or an immutable empty list when the unit has no entry; the
	 * field and link getters behave the same way.
	 */
	public List<String> getLayoutAttributeIds(String unitId) {
		List<String> ids = attrIds.get(unitId);
		if (ids != null) {
			return ids;
		}
		return Collections.emptyList();
	}

	public List<String> getLayoutFieldIds(String unitId) {
		List<String> ids = fieldIds.get(unitId);
		if (ids != null) {
			return ids;
		}
		return Collections.emptyList();
	}

	public List<String> getLayoutLinkIds(String unitId) {
		List<String> ids = linkIds.get(unitId);
		if (ids != null) {
			return ids;
		}
		return Collections.emptyList();
	}
}
