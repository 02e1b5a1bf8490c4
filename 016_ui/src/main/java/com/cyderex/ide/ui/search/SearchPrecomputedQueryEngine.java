/*
 * Turns a precomputed set of found model elements into per-project search results. Elements are
 * grouped by the model file of their root element. Each group becomes one project container
 * holding its result elements, and the finished list is handed to the query's result object. The
 * same resultProjects list instance is passed on, and each call to search appends to it.
 */
package com.cyderex.ide.ui.search;

import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.search.ISearchResultElement;
import com.cyderex.ide.model.IWebMLElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class SearchPrecomputedQueryEngine {
	private final SearchPrecomputedQuery query;
	private final List<SearchResultModelBasedProject> resultProjects = new ArrayList<>();

	public SearchPrecomputedQueryEngine(SearchPrecomputedQuery query) {
		this.query = query;
	}

	public void search() throws CoreException {
		Set<IMFElement> foundElements = this.query.getFoundElements();
		// A set multimap keys elements by model file and keeps a repeated file and element pair
		// only once; asMap then yields one entry per distinct file.
		ImmutableSetMultimap.Builder<IFile, IMFElement> builder = ImmutableSetMultimap.builder();
		for (IMFElement foundElem : foundElements) {
			IFile modelFile = MFPlugin.getDefault().getFile(foundElem.getRootElement());
			builder.put(modelFile, foundElem);
		}

		for (Map.Entry<IFile, Collection<IMFElement>> entry : builder.build().asMap().entrySet()) {
			IFile modelFile = entry.getKey();
			IProject project = modelFile.getProject();
			// One container is made per model file, so two model files in the same project produce
			// two containers for that project.
			SearchResultModelBasedProject searchResultProject = new SearchResultModelBasedProject(project);
			List<ISearchResultElement> resultElements = Lists.newArrayList();
			for (IMFElement elem : entry.getValue()) {
				SearchResultElement searchResultElement = new SearchResultElement(modelFile, (IWebMLElement) elem,
						searchResultProject);
				// Elements that belong to another project are left out, but their container is
				// still added even if it ends up with no elements.
				if (!searchResultElement.belongsToOtherProject())
					resultElements.add(searchResultElement);
			}
			searchResultProject.setResultElements(resultElements);
			resultProjects.add(searchResultProject);
		}
		((SearchPrecomputedResult) this.query.getSearchResult()).setResultProjects(resultProjects);
	}
}
