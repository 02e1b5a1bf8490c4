/*
 * Provides an explorer action that searches one project for references to the selected files. Both
 * enablement and `run` call the inherited `getResources` with `FILE_PREDICATE`, and the result
 * must hold exactly one project entry. `run` turns each selected file under `WebContent` into its
 * path below that folder. It then runs a `FilePropertySearchQuery` for those paths in the
 * background and shows the results in the search view.
 */
package com.cyderex.ide.ui.explorer.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.startup.commons.UnmodifiablePair;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.search.FilePropertySearchQuery;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResultViewPart;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.ui.IWorkbenchSite;

public class WRExplorerFindReferencesAction extends AbstractWRExplorerOutputAction {

	/**
	 * While this constant is false, `selectionChanged` disables the action without evaluating the
	 * selection.
	 */
	private static final boolean ENABLED = true;
	/**
	 * Passed to `getResources` so that only `IFile` objects which currently exist are kept;
	 * folders and missing files are filtered out.
	 */
	private static final Predicate FILE_PREDICATE = new Predicate() {
		public boolean evaluate(Object object) {
			if (object instanceof IFile && ((IFile) object).exists()) {
				return true;
			}
			return false;
		}
	};

	/**
	 * Creates a new instance
	 * 
	 * @param site
	 */
	public WRExplorerFindReferencesAction(IWorkbenchSite site) {
		super(site);
		setText("Search File in Project");
		setToolTipText(getText());
		setImageDescriptor(MFImages.getDescriptor(MFImages.Key.BLANK));
	}

	public void selectionChanged(IStructuredSelection selection) {
		setEnabled(ENABLED ? computeEnabled(selection) : false);
	}

	/**
	 * Enabled only for exactly one project entry; a null map or files spread over two or more
	 * projects leave the action disabled.
	 */
	private boolean computeEnabled(IStructuredSelection selection) {
		Map<IProject, UnmodifiablePair<IMFRootElement, Collection<IResource>>> resources = getResources(
				selection, FILE_PREDICATE);
		if (resources != null && resources.size() == 1) {
			return true;
		}
		return false;
	}

	public void run(IStructuredSelection selection) {
		try {
			Map<IProject, UnmodifiablePair<IMFRootElement, Collection<IResource>>> resources = getResources(
					selection, FILE_PREDICATE);
			// The same single-project rule as `computeEnabled` is checked again, so the loop below
			// runs at most once.
			if (resources != null && resources.size() == 1) {
				for (Map.Entry<IProject, UnmodifiablePair<IMFRootElement, Collection<IResource>>> entry : resources
						.entrySet()) {
					Collection<String> valuesToSearch = getValuesToSearch(entry
							.getValue().second);
					ISearchQuery query = new FilePropertySearchQuery(
							entry.getKey(), valuesToSearch);
					// The result view is activated first so the background query reports into a
					// visible search view.
					NewSearchUI.activateSearchResultView();
					ISearchResultViewPart view = NewSearchUI
							.getSearchResultView();
					NewSearchUI.runQueryInBackground(query, view);
				}
			}
		} catch (final Throwable e) {
			// Any failure, including one from building the query, is logged to this plugin's
			// bundle and not propagated to the caller.
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Returns a set, so duplicate paths collapse, and an empty set for null or empty input.
	 * Example: "WebContent/js/app.js" becomes "js/app.js", while "src/Foo.java" is skipped because
	 * its first segment is not `WebContent`.
	 */
	private static final Collection<String> getValuesToSearch(
			final Collection<IResource> resources) {
		Collection<String> valuesToSearch = new HashSet<String>();
		if (resources == null || resources.isEmpty()) {
			return valuesToSearch;
		}
		for (IResource res : resources) {
			IPath path = res.getProjectRelativePath();
			if (!"WebContent".equals(path.segment(0))) {
				continue;
			}
			path = path.removeFirstSegments(1);
			final String valueToSearch = path.toString();
			// The `WebContent` folder itself yields an empty path once its only segment is
			// removed, and that empty string is dropped here.
			if (StringUtils.isNotBlank(valueToSearch)) {
				valuesToSearch.add(valueToSearch);
			}
		}
		return valuesToSearch;
	}

}
