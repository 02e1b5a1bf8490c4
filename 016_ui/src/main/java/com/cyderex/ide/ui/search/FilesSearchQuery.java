/*
 * Search query over model elements that were already found. The constructor takes the chosen
 * files, the elements using them and the project, and run hands the query to
 * FileSearchQueryEngine, which reads them back through the getters. A CoreException from the
 * engine becomes the returned status, and getSearchResult lazily creates a single FileSearchResult
 * bound to this query and keeps returning it.
 */
package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.IMFElement;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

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
 * Lists the model elements that use the chosen files (found beforehand by the Search in Project
 * dialog); FileSearchQueryEngine fills a FileSearchResult.
 */
public class FilesSearchQuery implements ISearchQuery {

	private final Collection<String> files;
	private final Set<IMFElement> elements;
	private final IProject project;
	private ISearchResult searchResult;

	public FilesSearchQuery(Collection<String> files, Set<IMFElement> elements, IProject project) {
		// The files are copied, but the elements set is only wrapped as an unmodifiable view, so
		// later changes to the caller's set show through. A null elements set throws
		// NullPointerException, while the project is stored unchecked and may be null.
		this.files = Collections.unmodifiableCollection(new ArrayList<String>(files));
		this.elements = Collections.unmodifiableSet(Preconditions.checkNotNull(elements));
		this.project = project;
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
		return "Files Search";
	}

	@Override
	public ISearchResult getSearchResult() {
		// Only the first call creates the result; reruns and later calls get the same object.
		if (searchResult == null) {
			searchResult = new FileSearchResult(this);
		}
		return searchResult;
	}

	@Override
	public IStatus run(IProgressMonitor monitor) throws OperationCanceledException {
		try {
			new FileSearchQueryEngine(this).search();
			return Status.OK_STATUS;
		} catch (CoreException e) {
			return e.getStatus();
		}
	}

	public IProject getProject() {
		return project;
	}

	public Set<IMFElement> getElements() {
		return elements;
	}

	/** The searched files, sorted and joined, cut to 75 characters. */
	public String getResultLabel() {
		List<String> values = new ArrayList<String>(files);
		Collections.sort(values);
		// Sorted so the label does not depend on input order; for example, z.jsp and a.jsp give
		// "a.jsp, z.jsp". Anything over 75 characters is shortened to 72 characters followed by
		// "...".
		return StringUtils.abbreviate(StringUtils.join(values, ", "), 75);
	}
}
