/*
 * Engine for event searches; the search itself is inherited.
 */
package com.cyderex.ide.ui.search;

public final class EventSearchQueryEngine
		extends
			AbstractPluginSearchQueryEngine<EventSearchQuery> {

	public EventSearchQueryEngine(EventSearchQuery query) {
		super(query);
	}

}
