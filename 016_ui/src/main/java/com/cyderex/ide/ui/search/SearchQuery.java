/*
 * Eclipse search query that runs a pattern search through SearchQueryEngine and lazily creates one
 * result object per query for the engine to fill. buildSearchResult is the overridable hook
 * through which subclasses supply a different result type.
 */
package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.ui.search.SearchPatternData;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;

public class SearchQuery implements ISearchQuery {
	static final String LABEL = "IFML Search";
	private final SearchPatternData data;
	private ISearchResult searchResult;

	public SearchQuery(SearchPatternData data) {
		super();
		this.data = data;
	}

	@Override
	public final boolean canRerun() {
		return true;
	}

	@Override
	public final boolean canRunInBackground() {
		return true;
	}

	@Override
	public final String getLabel() {
		return LABEL;
	}

	@Override
	public final ISearchResult getSearchResult() {
		// The result is created on first request and reused afterwards, so reruns report into the
		// same object; this lazy check is not synchronized.
		if (this.searchResult == null)
			this.searchResult = buildSearchResult();
		return this.searchResult;
	}

	protected ISearchResult buildSearchResult() {
		return new SearchResult(this);
	}

	@Override
	public final IStatus run(IProgressMonitor monitor) throws OperationCanceledException {
		try {
			new SearchQueryEngine(this).search(monitor);
			return Status.OK_STATUS;
		} catch (CoreException e) {
			// A CoreException becomes the returned status instead of propagating; other exceptions
			// are not caught here.
			return e.getStatus();
		}
	}

	public final SearchPatternData getPatternData() {
		return data;
	}
}
