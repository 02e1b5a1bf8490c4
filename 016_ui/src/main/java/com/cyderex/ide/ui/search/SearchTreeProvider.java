/*
 * Single shared tree provider for search result views. computeChildren maps each result type to
 * its project containers. The nested label provider shows a container as the name and explorer
 * icon of its project and leaves other elements to the base provider.
 */
package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.ui.search.AbstractSearchTreeProvider;
import com.cyderex.ide.ui.explorer.views.WRExplorerView;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Image;

final class SearchTreeProvider extends AbstractSearchTreeProvider {
	public static final SearchTreeProvider INSTANCE = new SearchTreeProvider();

	private SearchTreeProvider() {
	}

	@Override
	public Object[] computeChildren(Object parentElement) {
		// Style, file property and referenced-entities results hold at most one container, and
		// each returns an empty array when it is null.
		if (parentElement instanceof StyleSearchResult) {
			SearchResultModelBasedProject searchResultProject = ((StyleSearchResult) parentElement).getResultProject();
			if (searchResultProject != null) {
				return new Object[] { searchResultProject };
			}
			return ArrayUtils.EMPTY_OBJECT_ARRAY;
		}
		if (parentElement instanceof FilePropertySearchResult) {
			SearchResultModelBasedProject searchResultProject = ((FilePropertySearchResult) parentElement)
					.getResultProject();
			if (searchResultProject != null) {
				return new Object[] { searchResultProject };
			}
			return ArrayUtils.EMPTY_OBJECT_ARRAY;
		}
		if ((parentElement instanceof ReferencedEntitiesSearchResult)) {
			SearchResultModelBasedProject searchResultProject = ((ReferencedEntitiesSearchResult) parentElement)
					.getResultProject();
			if (searchResultProject != null) {
				return new Object[] { searchResultProject };
			}
			return ArrayUtils.EMPTY_OBJECT_ARRAY;
		}
		// Plugin results wrap their single container without a null check, so a null container
		// yields a one-element array holding null.
		if (parentElement instanceof AbstractPluginSearchResult) {
			return new Object[] { ((AbstractPluginSearchResult) parentElement).getResultProject() };
		}
		if ((parentElement instanceof ValidationRuleSearchResult)) {
			// Validation-rule results are handled the same way as plugin results, with no null
			// check.
			return new Object[] { ((ValidationRuleSearchResult) parentElement).getResultProject() };
		}
		// Pattern search results return all their containers, giving an empty array before any are
		// set; precomputed results below behave the same.
		if (parentElement instanceof SearchResult) {
			return ((SearchResult) parentElement).getResultProjects().toArray();
		}
		if (parentElement instanceof SearchPrecomputedResult) {
			return ((SearchPrecomputedResult) parentElement).getResultProjects().toArray();
		}
		if ((parentElement instanceof FileSearchResult)) {
			return new Object[] { ((FileSearchResult) parentElement).getResultProject() };
		}
		// Any element not matched above gets no children from this method.
		return ArrayUtils.EMPTY_OBJECT_ARRAY;
	}

	@Override
	public ILabelProvider getLabelProvider() {
		// A new label provider is created and wrapped by createLabelDecorator on each call.
		return AbstractSearchTreeLabelProvider.createLabelDecorator(new SearchTreeLabelProvider());
	}

	private static final class SearchTreeLabelProvider extends AbstractSearchTreeLabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof SearchResultModelBasedProject) {
				// A container is shown under the name of the project that owns its Model.wr file.
				return ((SearchResultModelBasedProject) element).getFile().getProject().getName();
			} else {
				return super.getText(element);
			}
		}

		@Override
		public Image getImage(Object element) {
			if (element instanceof SearchResultModelBasedProject) {
				// Uses the explorer view's label provider, created anew for each call, so a
				// container shows the same icon as its project in the explorer.
				return WRExplorerView.createLabelProvider()
						.getImage(((SearchResultModelBasedProject) element).getFile().getProject());
			} else {
				return super.getImage(element);
			}
		}
	}
}
