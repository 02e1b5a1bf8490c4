/*
 * Engine for component searches; all of the search logic is inherited.
 */
package com.cyderex.ide.ui.search;

public final class ComponentSearchQueryEngine
		extends
			AbstractPluginSearchQueryEngine<ComponentSearchQuery> {

	public ComponentSearchQueryEngine(ComponentSearchQuery query) {
		super(query);
	}

}
