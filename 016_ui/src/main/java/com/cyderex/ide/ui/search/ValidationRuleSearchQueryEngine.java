/*
 * Finds, in a project's Model.wr model, the direct children of each VRules element whose tag name
 * is one of the query's validation rule tags. search(IProject) loads the model, doSearch collects
 * the matches, and the sorted matches are stored in the resultProject field only when there is at
 * least one. search() then hands whatever that field holds to the query's
 * ValidationRuleSearchResult.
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
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class ValidationRuleSearchQueryEngine {

	private SearchResultModelBasedProject resultProject;
	private ValidationRuleSearchQuery query;

	public ValidationRuleSearchQueryEngine(ValidationRuleSearchQuery query) {
		this.query = query;
	}

	public void search() throws CoreException {
		search(query.getProject());
		((ValidationRuleSearchResult) query.getSearchResult()).setResultProject(resultProject);
	}

	private void search(IProject project) throws CoreException {
		// Inaccessible projects, projects not based on a model file, and projects without an
		// accessible Model.wr give no result and raise no error.
		if (!project.isAccessible())
			return;
		if (!CydeRexNatures.isModelFileProjectBased(project))
			return;
		IFile projectFile = project.getFile("Model.wr");
		if (!projectFile.isAccessible())
			return;
		IMFRootElement rs = MFPlugin.getDefault().getModel(projectFile);
		// If the loaded model is not a web project, the file is read again through the webml
		// persister, and a read failure is raised as a CoreException with an error status.
		if (!(rs instanceof IWebProject))
			try {
				rs = MFRegistry.getModelPersister("webml").readModel(projectFile, null).rootElement;
			} catch (MFException e) {
				throw new CoreException(Statuses.getErrorStatus(e, "Search Problems", WRUIPlugin.getDefault().getBundle()));
			}

		List<ISearchResultElement> resultElements = Lists.newArrayList();
		SearchResultModelBasedProject resultProject = new SearchResultModelBasedProject(query.getProject());
		doSearch(projectFile, (IWebProject) rs, resultElements, resultProject);

		// An empty search leaves the field as it was, so the result label shows 0 matches when no
		// earlier search set it.
		if (!resultElements.isEmpty()) {
			Collections.sort(resultElements, ISearchResultElement.SEARCH_RESULT_COMPARATOR);
			resultProject.setResultElements(resultElements);
			this.resultProject = resultProject;
		}
	}

	private void doSearch(IFile file, IWebProject webProject, List<ISearchResultElement> resultElements,
			SearchResultElementsContainer searchResultElementsContainer) {
		Set<String> tags = query.getValidationRuleTags();
		Set<IMFElement> elementsByQualifiedName = webProject.getElementsByQualifiedName("VRules");
		for (IMFElement imfElement : elementsByQualifiedName) {
			List<IMFElement> selectElements = imfElement.selectElements("*");
			for (IMFElement imfElement2 : selectElements) {
				// Only the local tag name of each direct child is compared against the tag set.
				if (tags.contains(imfElement2.getQName().getName())) {
					SearchResultElement searchResultElement = new SearchResultElement(file, (IWebMLElement) imfElement2,
							searchResultElementsContainer);
					// Elements that report belonging to another project are dropped from the
					// results.
					if (!searchResultElement.belongsToOtherProject())
						resultElements.add(searchResultElement);
				}

			}

		}
	}
}
