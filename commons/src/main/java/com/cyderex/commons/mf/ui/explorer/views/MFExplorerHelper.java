/*
 * Static helpers that find the ids of open explorer views and refresh resources in views chosen by
 * id. refresh posts its work to the UI thread with asyncExec, so it returns before any viewer has
 * updated.
 */
package com.cyderex.commons.mf.ui.explorer.views;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Refreshes the explorer views showing resources.
 */
public final class MFExplorerHelper {

	private MFExplorerHelper() {
	}

	/** The ids of the open views that are MF explorers. */
	public static String[] findMFExplorerIds() {
		List<String> ids = new ArrayList<String>();
		// Without a running workbench there are no windows to scan, so an empty array is returned.
		if (!PlatformUI.isWorkbenchRunning()) {
			return new String[0];
		}
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
			for (IWorkbenchPage page : window.getPages()) {
				for (IViewReference ref : page.getViewReferences()) {
					// getView(false) does not restore a view, so only views already created are
					// counted.
					IViewPart view = ref.getView(false);
					// Each id is listed once, even when the view is open in several pages or
					// windows.
					if (view instanceof MFExplorerView && !ids.contains(ref.getId())) {
						ids.add(ref.getId());
					}
				}
			}
		}
		return ids.toArray(new String[ids.size()]);
	}

	/**
	 * Refreshes (in the UI thread) the resources in the open views of viewIds; with updateLabels
	 * also their labels.
	 */
	public static void refresh(final IResource[] resources, final boolean updateLabels, final String[] viewIds) {
		if (!PlatformUI.isWorkbenchRunning() || viewIds == null) {
			return;
		}
		Display display = PlatformUI.getWorkbench().getDisplay();
		display.asyncExec(() -> {
			for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
				for (IWorkbenchPage page : window.getPages()) {
					for (String id : viewIds) {
						IViewPart view = page.findView(id);
						// An explorer supplies its own tree viewer; any other view counts only if
						// it adapts to StructuredViewer.
						StructuredViewer viewer = view instanceof MFExplorerView ? ((MFExplorerView) view).getViewer()
								: view != null ? view.getAdapter(StructuredViewer.class) : null;
						if (viewer == null || viewer.getControl().isDisposed()) {
							continue;
						}
						for (IResource r : resources) {
							if (r == null) {
								continue;
							}
							// For the workspace root the whole viewer is refreshed; for any other
							// resource, only that element and its subtree.
							if (r.getType() == IResource.ROOT) {
								viewer.refresh(updateLabels);
							} else {
								viewer.refresh(r, updateLabels);
							}
						}
					}
				}
			}
		});
	}
}
