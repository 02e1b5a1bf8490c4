/*
 * Holds the outcome of a validation rule search for the Eclipse search view: the query, the result
 * project set after the search, and the listeners told of each change. setResultProject stores the
 * project and sends a ProjectResultEvent to the registered listeners, and the label and tooltip
 * report the match count taken from that project.
 */
package com.cyderex.ide.ui.search;

import com.cyderex.ide.components.ui.graphics.ValidationImage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.ISearchResultListener;
import org.eclipse.search.ui.SearchResultEvent;

public class ValidationRuleSearchResult implements ISearchResult {

	private ValidationRuleSearchQuery query;

	private List<ISearchResultListener> listeners;

	private SearchResultModelBasedProject project;

	public ValidationRuleSearchResult(ValidationRuleSearchQuery query) {
		this.query = query;
		listeners = new ArrayList<ISearchResultListener>();
	}

	@Override
	public void addListener(ISearchResultListener l) {
		// Changes to the listener list are guarded by the list's own lock, which fireChange
		// shares.
		synchronized (listeners) {
			listeners.add(l);
		}
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return ValidationImage.VALIDATION_RULE.getDescriptor();
	}

	@Override
	public String getLabel() {
		return query.getResultLabel() + " - " + getOccurrencesLabel();
	}

	private String getOccurrencesLabel() {
		if (project != null) {
			int size = project.getResultElements().size();
			// One element gives "1 match", zero or three give "0 matches" or "3 matches", and no
			// project at all also gives "0 matches".
			return size + (size != 1 ? " matches" : " match");
		}
		return "0 matches";
	}

	@Override
	public ISearchQuery getQuery() {
		return query;
	}

	@Override
	public String getTooltip() {
		return getLabel();
	}

	@Override
	public void removeListener(ISearchResultListener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	protected void fireChange(SearchResultEvent e) {
		// Listeners are copied under the lock and called outside it, so a listener may add or
		// remove listeners while being notified; the HashSet also means a listener registered
		// twice is called only once.
		HashSet<ISearchResultListener> copiedListeners = new HashSet<ISearchResultListener>();
		synchronized (listeners) {
			copiedListeners.addAll(listeners);
		}

		for (ISearchResultListener iSearchResultListener : copiedListeners) {
			iSearchResultListener.searchResultChanged(e);
		}
	}

	public void setResultProject(SearchResultModelBasedProject project) {
		this.project = project;
		fireChange(new ProjectResultEvent(this));
	}

	public SearchResultModelBasedProject getResultProject() {
		// Never returns null: without a result, each call builds a new empty container for the
		// query's project.
		return this.project == null ? new SearchResultModelBasedProject(query.getProject()) : project;
	}

}
