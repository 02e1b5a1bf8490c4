/*
 * Search result holding per-project containers and notifying registered listeners when they are
 * replaced. The label counts matches across all containers and shows the pattern, normalized for
 * reference searches. Listener registration, removal and notification all lock on the listeners
 * list.
 */
package com.cyderex.ide.ui.search;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.ui.search.SearchPatternData;
import com.cyderex.ide.ui.WebMLImages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.ISearchResultListener;
import org.eclipse.search.ui.SearchResultEvent;

public class SearchResult implements ISearchResult {
	private SearchQuery query;
	private List< ISearchResultListener > listeners;
	private List<SearchResultModelBasedProject> projects;

	public SearchResult( SearchQuery query ) {
		this.query = query;
		this.listeners = new ArrayList< ISearchResultListener >();
	}

	public void addListener( ISearchResultListener l ) {
		synchronized(listeners) {
			listeners.add(l);
		}
	}

	public ImageDescriptor getImageDescriptor(){
		return WebMLImages.PROJECT.getDescriptor();
	}

	public String getLabel() {
		int cnt = 0;
		for (SearchResultModelBasedProject prj : getResultProjects())
			cnt += prj.getResultElements().size();

		SearchPatternData patternData = query.getPatternData();
		String txt = patternData.getCurrentPattern();
		// For reference searches the pattern is a '|'-separated list of ids. Each id is reduced by
		// getFinalId, duplicates are dropped and the rest sorted, so b|a|b after reduction becomes
		// a|b.
		if (Boolean.TRUE.equals(patternData.getProperty("SearchReferencesAction"))) {
			List<String> list = Lists.newArrayList();
			for (String t : Splitter.on('|').split(txt)) {
				t = MFElementHelper.getFinalId(t);
				if (!list.contains(t))
					list.add(t);
			}
			Collections.sort(list);
			txt = Joiner.on('|').join(list);
		}
		// Patterns longer than 40 characters are cut with an ellipsis by abbreviate.
		txt = StringUtils.abbreviate(txt, 40);
		return "'" + txt + "' - " + cnt + " " + (cnt == 1 ? "match" : "matches");
	}

	public ISearchQuery getQuery() {
		return query;
	}

	public String getTooltip() {
		return getLabel();
	}

	public void removeListener( ISearchResultListener l ) {
		synchronized(listeners) {
			listeners.remove(l);
		}
	}
	
	protected void fireChange(SearchResultEvent e) {
		// Listeners are copied under the lock and called outside it, so a listener may add or
		// remove listeners during notification. Copying into a hash set also calls a listener
		// registered twice only once.
		Set<ISearchResultListener> copiedListeners = Sets.newHashSet();
		synchronized (listeners) {
			copiedListeners.addAll(listeners);
		}
		for (ISearchResultListener listener : copiedListeners ) {
			listener.searchResultChanged(e);
		}
	}
	
	/**
	 * Replacing the list fires a ProjectResultEvent to every listener registered at that moment.
	 */
	public void setResultProjects(List<SearchResultModelBasedProject> projects) {
		this.projects = projects;
		fireChange(new ProjectResultEvent(this));
	}
	
	public List<SearchResultModelBasedProject> getResultProjects() {
		// Before the first setResultProjects call this returns an empty list, so getLabel and the
		// tree code can count without a null check.
		if (projects != null)
			return projects;
		else
			return Collections.emptyList();
	}
}
