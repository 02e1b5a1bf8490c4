package com.cyderex.commons.mf.ui.search;

import com.cyderex.commons.mf.IMFElement;

/** Helpers to build search patterns. */
public final class SearchHelper {
	private SearchHelper() {
	}

	/**
	 * Appends the element's id (its final id when useFinalId) to the '|'-separated patterns. Elements
	 * without an id add nothing.
	 */
	public static void appendPattern(IMFElement element, StringBuilder patterns, boolean useFinalId) {
		if (element == null) {
			return;
		}
		String id = useFinalId ? element.getFinalId() : element.valueOf("@id");
		if (id == null || id.isEmpty()) {
			return;
		}
		if (patterns.length() > 0) {
			patterns.append('|');
		}
		patterns.append(id);
	}
}
