/*
 * Search result page that shows results through SearchTreeProvider and opens them in
 * WebProjectEditor. For jump actions it resolves a marker and file from a project container or a
 * single element, and hands bpm elements to BusinessProjectUI. It also decides when the first tree
 * level expands automatically.
 */
package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.ui.search.AbstractSearchResultPage;
import com.cyderex.commons.mf.ui.search.ISearchResultElement;
import com.cyderex.commons.mf.ui.search.SearchResultElementsContainer;
import com.cyderex.commons.startup.commons.UnmodifiablePair;
import com.cyderex.ide.ui.BusinessProjectUI;
import com.cyderex.ide.ui.editors.WebProjectEditor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.search.ui.ISearchResult;

public class SearchResultPage extends AbstractSearchResultPage  {
    public SearchResultPage() {
        super(SearchTreeProvider.INSTANCE, WebProjectEditor.class.getName());
    }

    @Override
    protected UnmodifiablePair<IMarker, IFile> getMarker(ISearchResultElement resultElement) throws CoreException {
        IProject project = resultElement.getProject();
        IFile file = project.getFile("Model.wr");
        // A plain search marker is created on the project resource, not on Model.wr; the file is
        // returned alongside it in the pair.
        IMarker marker = project.createMarker("org.eclipse.search.searchmarker");
        return new UnmodifiablePair<IMarker, IFile>(marker, file);
    }

    @Override
    protected JumpResultInfo doGetSingleJumpResultInfo(Object object) throws Exception {
        IMarker marker = null;
        IFile file = null;
        if (object instanceof SearchResultElementsContainer) {
            final SearchResultElementsContainer searchResultElementsContainer = (SearchResultElementsContainer) object;
            file = searchResultElementsContainer.getFile();
            marker = searchResultElementsContainer.getMarkerCreator().createMarker();
        } else {
            if (object instanceof ISearchResultElement) {
                final ISearchResultElement resultElement = (ISearchResultElement) object;
                // Elements with model id bpm are passed to BusinessProjectUI, and no jump info is
                // returned from here.
                if ("bpm".equals(resultElement.getModelId())) {
                    BusinessProjectUI.getJumpBPMResultInfo(resultElement);
                	return null;
                }
                
                file = resultElement.getFile();
                marker = resultElement.getMarkerCreator().createMarker();
            } else {
                return null;
            }
        }
        // A container or element without a file yields null rather than jump info with a null
        // file.
        if (file == null)
        	return null;
        return new JumpResultInfo(marker, file, getEditorId(), null);
    }
    
    @Override
    protected boolean enableFirstExpand(ISearchResult result) {
    	if (result == null)
    		return false;
    	// A referenced-entities result expands only when it has a project container.
    	if (result instanceof ReferencedEntitiesSearchResult) {
    		if (((ReferencedEntitiesSearchResult) result).getResultProject() != null) 
    			return true;
			return false;
    	}
    	// A pattern search result expands only when exactly one project container exists; results
    	// spread over two projects stay collapsed.
    	if (result instanceof SearchResult)
    		if (((SearchResult) result).getResultProjects().size() == 1)
    			return true;
    		else
    			return false;
    	// Other result types fall back to the base rule.
    	return super.enableFirstExpand(result);
    }
}
