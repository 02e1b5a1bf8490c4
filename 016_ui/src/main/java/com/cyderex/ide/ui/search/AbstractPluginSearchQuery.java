/*
 * Base for plugin searches run by the Eclipse search framework. It holds the types to look for,
 * the project to search and a label, and subclasses supply the image, the element filter, the
 * result object and the engine. Each run creates a fresh engine, which writes its findings into
 * the result that getSearchResult returns.
 */
package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;

abstract class AbstractPluginSearchQuery<T extends ITopPluginType<?, ?, ?>, E extends AbstractPluginSearchQueryEngine<?>, R extends AbstractPluginSearchResult> implements ISearchQuery {

	private final List<T> fTypes;

	private final IProject project;

	private ISearchResult searchResult;

	private final String fLabel;

	public AbstractPluginSearchQuery(List<T> types, IProject project, String label) {
		this.project = project;
		this.fTypes = types;
		this.fLabel = label;
	}

	abstract ImageDescriptor getImageDescriptor();

	abstract boolean isSupported(IMFElement element);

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
		return fLabel;
	}

	@Override
	public final ISearchResult getSearchResult() {
		// Created once and reused, so every run's findings land in the result object the search
		// view already holds.
		if (this.searchResult == null) {
			this.searchResult = buildResult();
		}
		return this.searchResult;
	}

	protected abstract R buildResult();

	@Override
	public final IStatus run(IProgressMonitor monitor) throws OperationCanceledException {
		try {
			buildSearchQueryEngine().search();
		}
		catch (CoreException e) {
			// A failure is returned as the status instead of being thrown.
			return e.getStatus();
		}
		return Status.OK_STATUS;
	}

	protected abstract E buildSearchQueryEngine();

	public final List<T> getTypes() {
		return fTypes;
	}

	public final IProject getProject() {
		return project;
	}
	
	public final String getResultLabel() {
		// Sorts the types list in place, which also reorders what getTypes returns. The joined
		// names are cut to at most 75 characters, ending in "..." when they are longer.
		Collections.sort(this.fTypes);
		return StringUtils
				.abbreviate(StringUtils.join((this.fTypes).iterator(), ", "), 75);
	}

}
