/*
 * Holds the result of a file property search for the search view: the query, the listeners and the
 * project of matches. Setting the project notifies the listeners, and the label is the query's
 * result label plus a match count.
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

public class FilePropertySearchResult implements ISearchResult {

	private FilePropertySearchQuery query;

	private List<ISearchResultListener> listeners;

	private SearchResultModelBasedProject project;

	public FilePropertySearchResult(FilePropertySearchQuery query) {
		this.query = query;
		this.listeners = new ArrayList<ISearchResultListener>();
	}

	@Override
	public void addListener(ISearchResultListener l) {
		synchronized (this.listeners) {
			this.listeners.add(l);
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

	private String getOccurrencesLabel() {
		if (this.project != null) {
			int count = this.project.getResultElements().size();
			// A count of 1 reads "1 match", and any other count, including 0, reads "N matches".
			// With no project the label is "0 matches".
			return count + ((count != 1) ? " matches" : " match");
		}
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

	protected void fireChange(SearchResultEvent e) {
		HashSet<ISearchResultListener> copiedListeners = new HashSet<ISearchResultListener>();
		// Listeners are copied under the lock and notified outside it, each distinct listener
		// once, so callbacks may change the registration list.
		synchronized (this.listeners) {
			copiedListeners.addAll(this.listeners);
		}
		for (ISearchResultListener listener : copiedListeners) {
			listener.searchResultChanged(e);
		}
	}

	public void setResultProject(SearchResultModelBasedProject project) {
		this.project = project;
		fireChange(new ProjectResultEvent(this));
	}

	public SearchResultModelBasedProject getResultProject() {
		if (this.project != null) {
			return this.project;
		}
		// No placeholder project is built here, so callers get null when the search found nothing
		// or has not run.
		return null;
	}
}
