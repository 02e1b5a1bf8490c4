/*
 * Groups the search results of one project under that project's Model.wr file, which the base
 * container keeps as its file.
 */
package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.ui.search.SearchResultElementsContainer;

import org.eclipse.core.resources.IProject;

public class SearchResultModelBasedProject extends SearchResultElementsContainer {
    public SearchResultModelBasedProject(IProject project) {
        super(project.getFile("Model.wr"));
    }
}
