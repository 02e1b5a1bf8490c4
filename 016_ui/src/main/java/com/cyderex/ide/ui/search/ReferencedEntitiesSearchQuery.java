/*
 * Defines a rerunnable background search that finds the domain classes referenced from a fixed set
 * of starting model elements in one project. run() hands the work to
 * ReferencedEntitiesSearchQueryEngine, which reads the project and starting models back through
 * the package-private getters. The engine writes its outcome into the result object that
 * getSearchResult creates lazily.
 */
package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.IMFElement;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;

public class ReferencedEntitiesSearchQuery implements ISearchQuery {

	private final IProject project;

	private final Collection<IMFElement> startingModels;

	private final String label;

	private ISearchResult searchResult;

	public ReferencedEntitiesSearchQuery(Collection<IMFElement> startingModels, IProject project) {
		this.project = project;
		// The collection is wrapped read-only so the engine cannot change it, but later changes
		// made by the caller still show through the view.
		this.startingModels = Collections.unmodifiableCollection(startingModels);
		// The null check comes after assignment; a null project fails here with an assertion error
		// before the query can run.
		Assert.isNotNull(this.project);
		this.label = "Referenced Classes" ;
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
		return "Referenced Classes Search";
	}

	@Override
	public ISearchResult getSearchResult() {
		// Created once and reused across reruns, so each engine run updates the same result and
		// its listeners.
		if (searchResult == null) {
			searchResult = new ReferencedEntitiesSearchResult(this);
		}
		return searchResult;
	}

	@Override
	public IStatus run(IProgressMonitor monitor) throws OperationCanceledException {
		try {
			new ReferencedEntitiesSearchQueryEngine(this).search();
			return Status.OK_STATUS;
		} catch (CoreException exception) {
			return exception.getStatus();
		}
	}

	IProject getProject() {
		return this.project;
	}

	Collection<IMFElement> getStartingModels() {
		return this.startingModels;
	}

	/**
	 * Used as the prefix of the result's label, while getLabel names the query itself.
	 */
	String getResultLabel() {
		return this.label;
	}

}
