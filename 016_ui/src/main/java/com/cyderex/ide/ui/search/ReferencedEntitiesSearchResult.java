/*
 * Holds the outcome of a referenced classes search for the search view. It keeps the query, a
 * synchronized listener list and the result project set by the engine. setResultProject stores the
 * project and notifies a snapshot of the listeners with a ProjectResultEvent. The label joins the
 * query's result label with a match count.
 */
package com.cyderex.ide.ui.search;

import com.cyderex.ide.units.ComponentsImages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.ISearchResultListener;
import org.eclipse.search.ui.SearchResultEvent;

public class ReferencedEntitiesSearchResult implements ISearchResult {

    private ReferencedEntitiesSearchQuery query;

	private List<ISearchResultListener> listeners;

	private SearchResultModelBasedProject project;

    public ReferencedEntitiesSearchResult(ReferencedEntitiesSearchQuery query) {
		super();
		this.query = query;
		this.listeners = new ArrayList<ISearchResultListener>();
	}

	@Override
	public void addListener(ISearchResultListener l) {
		synchronized (this.listeners) {
			listeners.add(l);
		}
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return ComponentsImages.COMPONENTS.getDescriptor();
	}

	@Override
	public String getLabel() {
		return this.query.getResultLabel() + " - " + getOccurrencesLabel();
	}

	/**
	 * Shows "0 matches" when no project was set, "1 match" for one class and "N matches"
	 * otherwise.
	 */
	private String getOccurrencesLabel() {
		if (this.project != null) {
			int count = this.project.getResultElements().size();
			return count + (count != 1 ? " matches" : " match");
		} else
			return "0 matches";
	}

	@Override
	public ISearchQuery getQuery() {
		return this.query;
	}

	@Override
	public String getTooltip() {
		return getLabel();
	}

	@Override
	public void removeListener(ISearchResultListener l) {
		synchronized (this.listeners) {
			this.listeners.remove(l);
		}
	}

	/**
	 * Listeners are copied under the lock and called outside it, so callbacks may unregister
	 * themselves. A listener registered twice is called once.
	 */
	protected void fireChange(SearchResultEvent e) {
		HashSet<ISearchResultListener> copiedListeners = new HashSet<ISearchResultListener>();
		synchronized (listeners) {
			copiedListeners.addAll(listeners);
		}
		for (ISearchResultListener listener : copiedListeners) {
			listener.searchResultChanged(e);
		}
	}

	public void setResultProject(SearchResultModelBasedProject project) {
		this.project = project;
		fireChange(new ProjectResultEvent(this));
	}

	/**
	 * Unlike the files search result, this returns null when the engine found nothing.
	 */
	public SearchResultModelBasedProject getResultProject() {
		return this.project;
	}
}
