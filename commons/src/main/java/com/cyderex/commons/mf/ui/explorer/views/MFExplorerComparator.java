/*
 * Gives each element a sort category: folders, projects and other non-file elements 0, files 1,
 * and the other-projects group node 2. ViewerComparator sorts by category first and by label
 * within one, so that node comes last.
 */
package com.cyderex.commons.mf.ui.explorer.views;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.ViewerComparator;

/**
 * Orders the explorer: working set groups and folders before files, then by name.
 */
public class MFExplorerComparator extends ViewerComparator {

	protected final MFExplorerView explorerView;

	public MFExplorerComparator(MFExplorerView explorerView) {
		this.explorerView = explorerView;
	}

	public MFExplorerView getExplorerView() {
		return explorerView;
	}

	@Override
	public int category(Object element) {
		if (element instanceof OtherWorkingSetGroupNode) {
			return 2;
		}
		if (element instanceof IResource) {
			return ((IResource) element).getType() == IResource.FILE ? 1 : 0;
		}
		return 0;
	}
}
