/*
 * Hides every workspace resource whose name starts with a dot, such as ".project". Elements that
 * are not resources, like working set group nodes, always pass.
 */
package com.cyderex.commons.mf.ui.explorer.views;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Hides the resources whose name starts with '.' (the metadata of projects and tools).
 */
public class MFExplorerFilter extends ViewerFilter {

	protected final MFExplorerView explorerView;

	public MFExplorerFilter(MFExplorerView explorerView) {
		this.explorerView = explorerView;
	}

	public MFExplorerView getExplorerView() {
		return explorerView;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		return !(element instanceof IResource) || !((IResource) element).getName().startsWith(".");
	}
}
