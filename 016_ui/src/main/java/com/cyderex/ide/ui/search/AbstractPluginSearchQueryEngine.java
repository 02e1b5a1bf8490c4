/*
 * Runs a plugin search over one project's Model.wr model. It uses the model MFPlugin already holds
 * when that is a web project, and otherwise reads the file with the "webml" persister. For each of
 * the query's types it collects the elements with that qualified name that the query accepts and
 * that do not belong to another project, then sorts them into a SearchResultModelBasedProject.
 * search passes that project to the query's result, or null when nothing was found.
 */
package com.cyderex.ide.ui.search;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.search.ISearchResultElement;
import com.cyderex.commons.mf.ui.search.SearchResultElementsContainer;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

abstract class AbstractPluginSearchQueryEngine<Q extends AbstractPluginSearchQuery<?, ?, ?>> {

	/**
	 * Set only when a search finds at least one element; for a new engine it otherwise stays null.
	 */
	private SearchResultModelBasedProject resultProject;

	private final Q query;

	public AbstractPluginSearchQueryEngine(Q query) {
		this.query = query;
	}

	public final void search() throws CoreException {
		// The search must finish before its project is handed over. The handover fires a change
		// event even when the value is null.
		search(query.getProject());
		((AbstractPluginSearchResult) query.getSearchResult()).setResultProject(resultProject);
	}

	private void search(IProject project) throws CoreException {
		// An inaccessible project or a missing Model.wr ends the search quietly with no results
		// rather than an error.
		if (!project.isAccessible()) {
			return;
		}
		IFile projectFile = project.getFile("Model.wr");
		if (!projectFile.isAccessible()) {
			return;
		}
		IMFRootElement root = MFPlugin.getDefault().getModel(projectFile);
		if (!(root instanceof IWebProject)) {
			try {
				root = MFRegistry.getModelPersister("webml").readModel(projectFile, null).rootElement;
			}
			catch (MFException e) {
				// Only a failed read becomes an error, wrapped in a CoreException that run turns
				// into its returned status.
				throw new CoreException(Statuses.getErrorStatus(e, "Search Problems", WRUIPlugin
						.getDefault().getBundle()));
			}
		}
		List<ISearchResultElement> resultElements = Lists.newArrayList();
		SearchResultModelBasedProject resultProject = new SearchResultModelBasedProject(query
				.getProject());
		doSearch(projectFile, (IWebProject) root, resultElements, resultProject);
		if (!resultElements.isEmpty()) {
			Collections.sort(resultElements, ISearchResultElement.SEARCH_RESULT_COMPARATOR);
			resultProject.setResultElements(resultElements);
			this.resultProject = resultProject;
		}
	}

	private void doSearch(IFile file, IWebProject webProject,
			List<ISearchResultElement> resultElements,
			SearchResultElementsContainer searchResultElementsContainer) {
		for (ITopPluginType<?, ?, ?> type : this.query.getTypes()) {
			for (IMFElement uo : webProject.getElementsByQualifiedName(type.getName())) {
				if (!this.query.isSupported(uo)) {
					continue;
				}
				SearchResultElement searchResultElement = new SearchResultElement(file,
						(IWebMLElement) uo, searchResultElementsContainer);
				if (!searchResultElement.belongsToOtherProject()) {
					resultElements.add(searchResultElement);
				}
			}
		}
	}

}
