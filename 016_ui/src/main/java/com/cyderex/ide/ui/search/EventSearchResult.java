/*
 * Search result for event searches, with all behaviour inherited.
 */
package com.cyderex.ide.ui.search;

public final class EventSearchResult
		extends AbstractPluginSearchResult<EventSearchQuery> {

	public EventSearchResult(EventSearchQuery query) {
		super(query);
	}

}
