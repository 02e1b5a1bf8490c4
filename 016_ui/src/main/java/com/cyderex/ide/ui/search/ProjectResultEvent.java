package com.cyderex.ide.ui.search;

import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.SearchResultEvent;

/** Fired by a search result when its result projects are replaced. */
public class ProjectResultEvent extends SearchResultEvent {

	private static final long serialVersionUID = 1L;

	public ProjectResultEvent(ISearchResult searchResult) {
		super(searchResult);
	}
}
