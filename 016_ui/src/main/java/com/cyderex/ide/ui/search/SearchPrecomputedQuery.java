/*
 * Defines a search query whose matches are supplied up front as a set of model elements, with an
 * optional title. run() hands the query to SearchPrecomputedQueryEngine, which reads the elements
 * back through getFoundElements. The result object is created once through an overridable factory
 * method.
 */
package com.cyderex.ide.ui.search;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;

import java.util.Collections;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;

public class SearchPrecomputedQuery implements ISearchQuery {

	private final String title;

	private final Set<IMFElement> foundElements;

	private ISearchResult searchResult;

	public SearchPrecomputedQuery(String title, Set<? extends IMFElement> foundElements) {
		// An empty title is stored as null, so callers test one value for "no title".
		this.title = Strings.emptyToNull(title);
		// A null set becomes an empty set. Otherwise the set is wrapped read-only, and the
		// caller's later changes remain visible through it.
		this.foundElements = foundElements != null ? Collections.unmodifiableSet(foundElements) : Collections.<IMFElement> emptySet();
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
		return "IFML Search";
	}

	/**
	 * Built once and reused across reruns. Subclasses change the result type through
	 * buildSearchResult, not by overriding this final method.
	 */
	@Override
	public final ISearchResult getSearchResult() {
		if (this.searchResult == null) {
			this.searchResult = buildSearchResult();
		}
		return this.searchResult;
	}

	protected ISearchResult buildSearchResult() {
		return new SearchPrecomputedResult(this);
	}

	/**
	 * A CoreException from the engine is returned as the status instead of being thrown.
	 */
	@Override
	public final IStatus run(IProgressMonitor monitor) throws OperationCanceledException {
		try {
			new SearchPrecomputedQueryEngine(this).search();
			return Status.OK_STATUS;
		} catch (CoreException exception) {
			return exception.getStatus();
		}
	}

	final Set<IMFElement> getFoundElements() {
		return this.foundElements;
	}

	public final String getTitle() {
		return this.title;
	}

}
