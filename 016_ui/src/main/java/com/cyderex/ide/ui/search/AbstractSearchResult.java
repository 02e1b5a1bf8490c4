package com.cyderex.ide.ui.search;

import com.cyderex.ide.ui.WebMLImages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.ISearchResultListener;
import org.eclipse.search.ui.SearchResultEvent;

/**
 * Abstract base implementation of {@link ISearchResult}.
 * 
 * 
 * @see ISearchResult
 */
abstract class AbstractSearchResult implements ISearchResult {

	/**
	 * The {@link ISearchQuery} to which this result belongs.
	 */
	protected final ISearchQuery query;

	/**
	 * List of {@link ISearchResultListener} instances.
	 */
	private final List<ISearchResultListener> listeners;
	
	/**
	 * Null until setResultProjects is called. The list passed in is stored as given.
	 */
	private List<SearchResultModelBasedProject> projects;

	/**
	 * Creates a <code>AbstractSearchResult</code> for the given query.
	 * 
	 * @param query
	 *            the query for this result
	 */
	public AbstractSearchResult(ISearchQuery query) {
		this.query = query;
		this.listeners = new ArrayList<ISearchResultListener>();
	}

	/*
	 * (non-Javadoc) Method declared in ISearchResult
	 */
	@Override
	public final void addListener(ISearchResultListener l) {
		synchronized (this.listeners) {
			this.listeners.add(l);
		}
	}

	/*
	 * (non-Javadoc) Method declared in ISearchResult
	 */
	@Override
	public final ImageDescriptor getImageDescriptor() {
		return WebMLImages.PROJECT.getDescriptor();
	}

	/*
	 * (non-Javadoc) Method declared in ISearchResult
	 */
	@Override
	public final ISearchQuery getQuery() {
		return query;
	}
	
	/*
	 * (non-Javadoc) Method declared in ISearchResult
	 */
	@Override
	public final String getTooltip() {
		return getLabel();
	}
	
	/*
	 * (non-Javadoc) Method declared in ISearchResult
	 */
	@Override
	public final void removeListener(ISearchResultListener l) {
		synchronized (this.listeners) {
			this.listeners.remove(l);
		}
	}

	/**
	 * Notifies all registered {@link ISearchResultListener} listeners about the
	 * change.
	 * 
	 * @param e
	 *            the change
	 */
	protected final void fireChange(SearchResultEvent e) {
		
		// The snapshot is taken under the lock and the listeners run outside it, so callbacks can
		// register or unregister without deadlocking or concurrent modification. The set also
		// collapses duplicate registrations into a single call.
		final HashSet<ISearchResultListener> copiedListeners = new HashSet<ISearchResultListener>();
		
		synchronized (this.listeners) {
			copiedListeners.addAll(this.listeners);
		}
		
		for (ISearchResultListener listener : copiedListeners) {
			listener.searchResultChanged(e);
		}
	}
	
	/**
	 * Every replacement fires a ProjectResultEvent, even when the new list equals the old one.
	 */
	public final void setResultProjects(List<SearchResultModelBasedProject> resultProjects) {
		this.projects = resultProjects;
		fireChange(new ProjectResultEvent(this));
	}
	
	public final List<SearchResultModelBasedProject> getResultProjects() {
		if (this.projects!=null) {
			return this.projects;
		}
		// Callers always get a list, never null, when nothing was set.
		return Collections.emptyList();
	}
}
