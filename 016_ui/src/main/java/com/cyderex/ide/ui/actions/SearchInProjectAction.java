package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.search.SearchPage;

import org.eclipse.jface.action.Action;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Opens the search dialog on the model search page (registered under the page class name); the
 * page scopes the search to the project of the part's input.
 */
public class SearchInProjectAction extends Action {

	public static final String SEARCH_PAGE_ID = SearchPage.class.getName();

	private final IWorkbenchPart part;

	public SearchInProjectAction(IWorkbenchPart part) {
		this.part = part;
	}

	@Override
	public void run() {
		IWorkbenchWindow window = part.getSite().getWorkbenchWindow();
		NewSearchUI.openSearchDialog(window, SEARCH_PAGE_ID);
	}
}
