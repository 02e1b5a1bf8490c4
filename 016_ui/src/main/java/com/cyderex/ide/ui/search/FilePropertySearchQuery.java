/*
 * Search query over one project that can be rerun and run in the background. run passes the query
 * itself to FilePropertySearchQueryEngine, which reads the project and the searched values through
 * the getters; a CoreException is turned into the returned status instead of being thrown.
 * getSearchResult creates one result bound to this query on first use.
 */
package com.cyderex.ide.ui.search;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;

/**
 * Searches one project's model for the properties whose value refers to one of the given files;
 * FilePropertySearchQueryEngine fills a FilePropertySearchResult.
 */
public class FilePropertySearchQuery implements ISearchQuery {

	private final IProject project;
	private final Collection<String> valuesToSearch;
	private ISearchResult searchResult;

	public FilePropertySearchQuery(IProject project, Collection<String> valuesToSearch) {
		// A null project throws NullPointerException. The values are copied into an unmodifiable
		// list, so later changes to the caller's collection do not affect the search.
		this.project = Preconditions.checkNotNull(project);
		this.valuesToSearch = Collections.unmodifiableCollection(new ArrayList<String>(valuesToSearch));
	}

	@Override
	public boolean canRerun() {
		return true;
	}

	@Override
	public boolean canRunInBackground() {
		return true;
	}

	@Override
	public String getLabel() {
		return "File References Search";
	}

	@Override
	public ISearchResult getSearchResult() {
		// Created lazily; every later call returns this same instance, including after a rerun.
		if (searchResult == null) {
			searchResult = new FilePropertySearchResult(this);
		}
		return searchResult;
	}

	@Override
	public IStatus run(IProgressMonitor monitor) throws OperationCanceledException {
		try {
			new FilePropertySearchQueryEngine(this).search();
			return Status.OK_STATUS;
		} catch (CoreException e) {
			return e.getStatus();
		}
	}

	public IProject getProject() {
		return project;
	}

	public Collection<String> getValuesToSearch() {
		return valuesToSearch;
	}

	/** The searched files, sorted and joined, cut to 75 characters. */
	public String getResultLabel() {
		List<String> values = new ArrayList<String>(valuesToSearch);
		Collections.sort(values);
		// Sorting makes the label independent of input order; for example, b.png and a.png give
		// "a.png, b.png". Text longer than 75 characters is cut to 72 characters plus "...".
		return StringUtils.abbreviate(StringUtils.join(values, ", "), 75);
	}
}
