/*
 * Collects the elements already chosen by a files search query, keeps those that belong to the
 * query's own project, and publishes them on the query's search result. search() first checks that
 * the project is open, uses a project-based model file and has an accessible "Model.wr". It then
 * loads that model and wraps each query element as a result entry tied to the file. The sorted
 * entries go into a result project, which is handed to FileSearchResult; if nothing matched, the
 * handed-over project is null.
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

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class FileSearchQueryEngine {
	
	private SearchResultModelBasedProject resultProject;
	
	private FilesSearchQuery query;
	public FileSearchQueryEngine(FilesSearchQuery query) {
		super();
		this.query = query;
	}
	
	/**
	 * The result project is pushed to the query's result even when it is still null, whether from
	 * an early return or from no matches. Listeners are therefore always notified once per run.
	 */
	public void search() throws CoreException {
		search(query.getProject());
		((FileSearchResult)query.getSearchResult()).setResultProject(resultProject);
	}
	
	private void search(IProject project) throws CoreException {
		if(!project.isAccessible())
			return;		
		if(!CydeRexNatures.isModelFileProjectBased(project))
			return;
		// The model file name is fixed. A project without an accessible "Model.wr" yields no
		// results rather than an error.
		IFile projectFile = project.getFile("Model.wr");
		if(!projectFile.isAccessible())
			return;
		IMFRootElement root = MFPlugin.getDefault().getModel(projectFile);
		// The model registry's copy is used when it is already a web project. Otherwise the file
		// contents are parsed with the "webml" persister, and doSearch then treats the result as a
		// web project. A parse failure becomes a CoreException carrying an error status.
		if(!(root instanceof IWebProject)){
			try {
				root = MFRegistry.getModelPersister("webml").readModel(projectFile.getContents(),null);
			} catch (MFException e) {
				throw new CoreException(Statuses.getErrorStatus(e,"Search Problems",WRUIPlugin.getDefault().getBundle()));
			}
		}
		List<ISearchResultElement> resultElements = Lists.newArrayList();
		// A new container is built on every run, so results from an earlier run never leak into
		// this one.
		SearchResultModelBasedProject resultProject = new SearchResultModelBasedProject(query.getProject());
		doSearch(projectFile, (IWebProject)root, resultElements, resultProject);
	
        // The field is set only when something matched, which leaves resultProject null for an
        // empty search.
        if(!resultElements.isEmpty()){
            Collections.sort(resultElements,ISearchResultElement.SEARCH_RESULT_COMPARATOR);
            resultProject.setResultElements(resultElements);
			this.resultProject = resultProject;
		}
	}
	
	private void doSearch(IFile file, IWebProject webProject, 
			List<ISearchResultElement> resultElements,
			SearchResultElementsContainer searchResultElementsContainer) {
		// No file contents are scanned: every element the query already holds becomes a candidate
		// entry located in the model file.
		for (IMFElement element : query.getElements()) {
			SearchResultElement searchResultElement = new SearchResultElement(file,(IWebMLElement)element,
				searchResultElementsContainer);
			// Elements owned by another project are dropped here rather than resolved elsewhere.
			if(searchResultElement.belongsToOtherProject())
				continue;
			resultElements.add(searchResultElement);
		}
	}

}
