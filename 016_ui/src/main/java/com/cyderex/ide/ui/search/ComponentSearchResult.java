/*
 * Search result for component searches, with all behaviour inherited.
 */
package com.cyderex.ide.ui.search;

public final class ComponentSearchResult
		extends
			AbstractPluginSearchResult<ComponentSearchQuery> {

	public ComponentSearchResult(ComponentSearchQuery query) {
		super(query);
	}

}
