/*
 * Holds the outcome of a files search for the search view. It keeps the query, a listener list and
 * the result project that the engine sets after each run. setResultProject stores the project and
 * notifies a snapshot of the listeners with a ProjectResultEvent. The label and tooltip combine
 * the query's result label with a match count.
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

public class FileSearchResult implements ISearchResult {

    private FilesSearchQuery query;

	/**
	 * Access to the list is synchronized on the list itself, because listeners may be added or
	 * removed while a background search fires events.
	 */
	private List<ISearchResultListener> listeners;

	private SearchResultModelBasedProject project;

    public FileSearchResult(FilesSearchQuery query) {
		super();
		this.query = query;
		listeners = new ArrayList<ISearchResultListener>();
	}

	public void addListener(ISearchResultListener l) {
		synchronized (listeners) {
			listeners.add(l);
		}
	}

	public ImageDescriptor getImageDescriptor() {
		return ComponentsImages.FILE_TYPE.getDescriptor();
	}

	public String getLabel() {
		return query.getResultLabel() + " - " + getOccurrencesLabel();
	}

	/**
	 * Gives "0 matches" with no project, "1 match" for one element and, for example, "3 matches"
	 * for three.
	 */
	private String getOccurrencesLabel() {
		if (project != null) {
			int count = project.getResultElements().size();
			return count + (count != 1 ? " matches" : " match");
		}else 
			return "0 matches";
	}

	public ISearchQuery getQuery() {
		return query;
	}

	public String getTooltip() {
		return getLabel();
	}

	public void removeListener(ISearchResultListener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	/**
	 * The snapshot is taken under the lock and listeners are called outside it, so a callback may
	 * add or remove listeners without deadlock. The HashSet also means a listener added twice is
	 * called once.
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
	 * When no project was set, a new empty container for the query's project is returned on each
	 * call; it is not stored.
	 */
	public SearchResultModelBasedProject getResultProject() {
		if(this.project!=null)
			return this.project;
		else
			return new SearchResultModelBasedProject(query.getProject());
	}
}
