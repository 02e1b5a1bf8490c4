/*
 * Holds the outcome of a plugin search for the search view: the query, its image, the registered
 * listeners and the project of found elements that the engine sets. Setting that project notifies
 * the listeners. The label joins the query's sorted type names with a match count, for example "A,
 * B - 2 matches".
 */
package com.cyderex.ide.ui.search;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.ISearchResultListener;
import org.eclipse.search.ui.SearchResultEvent;

abstract class AbstractPluginSearchResult<Q extends AbstractPluginSearchQuery<?, ?, ?>> implements ISearchResult {

	private final Q fQuery;

	private final List<ISearchResultListener> fListeners = Lists.newArrayList();

	private SearchResultModelBasedProject project;

	private final ImageDescriptor fImageDescriptor;

	public AbstractPluginSearchResult(Q query) {
		fQuery = query;
		// The query must already be able to give its image here, because the image is read once at
		// construction.
		this.fImageDescriptor = fQuery.getImageDescriptor();
	}

	@Override
	public final void addListener(ISearchResultListener l) {
		synchronized (this.fListeners) {
			this.fListeners.add(l);
		}
	}

	@Override
	public final ImageDescriptor getImageDescriptor() {
		return this.fImageDescriptor;
	}

	@Override
	public final String getLabel() {
		return this.fQuery.getResultLabel() + " - " + getOccurrencesLabel();
	}

	private String getOccurrencesLabel() {
		if (this.project != null) {
			int count = this.project.getResultElements().size();
			// One element gives "1 match", while 0 or 3 elements give "0 matches" or "3 matches".
			return count + ((count != 1) ? " matches" : " match");
		}
		return "0 matches";
	}

	@Override
	public final ISearchQuery getQuery() {
		return fQuery;
	}

	@Override
	public final String getTooltip() {
		return getLabel();
	}

	@Override
	public final void removeListener(ISearchResultListener l) {
		synchronized (this.fListeners) {
			this.fListeners.remove(l);
		}
	}

	protected final void fireChange(SearchResultEvent e) {
		// Listeners are copied under the lock and called outside it, so a callback may add or
		// remove listeners. The set calls a listener registered twice only once, in no fixed
		// order.
		Set<ISearchResultListener> copiedListeners = Sets.newHashSet();
		synchronized (this.fListeners) {
			copiedListeners.addAll(this.fListeners);
		}
		for (ISearchResultListener listener : copiedListeners) {
			listener.searchResultChanged(e);
		}
	}

	public final void setResultProject(SearchResultModelBasedProject project) {
		this.project = project;
		fireChange(new ProjectResultEvent(this));
	}

	public final SearchResultModelBasedProject getResultProject() {
		if (this.project != null) {
			return this.project;
		}
		// With no results, a new SearchResultModelBasedProject for the query's project is built on
		// each call and not stored.
		return new SearchResultModelBasedProject(this.fQuery.getProject());
	}
}
