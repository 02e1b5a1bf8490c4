/*
 * Feeds a JFace tree with workspace resources, keeping only those the optional filter accepts.
 * getChildren lists the accepted members of an accessible container. A member that is itself a
 * container is kept only when hasChildren finds an accepted non-container somewhere beneath it, by
 * recursion. Collections and arrays given as input are shown as they are, unfiltered, and any
 * other input is treated as a parent container.
 */
package com.cyderex.commons.mf.ui.viewers;

import com.cyderex.commons.eclipse.core.runtime.Logs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * The resources of the workspace (or of the containers given as input) that pass the filter;
 * a container is shown when it has such resources.
 */
public class ResourceTreeContentProvider implements ITreeContentProvider {

	private IFilter filter;

	public void setFilter(IFilter filter) {
		this.filter = filter;
	}

	private boolean accept(IResource r) {
		return filter == null || filter.select(r);
	}

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof Collection) {
			return ((Collection<?>) inputElement).toArray();
		}
		if (inputElement instanceof Object[]) {
			return (Object[]) inputElement;
		}
		return getChildren(inputElement);
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		// Closed or missing containers, and non-containers, give no children instead of an
		// exception from members().
		if (!(parentElement instanceof IContainer) || !((IContainer) parentElement).isAccessible()) {
			return new Object[0];
		}
		List<IResource> result = new ArrayList<IResource>();
		try {
			for (IResource r : ((IContainer) parentElement).members()) {
				// With no filter, an empty folder is still listed, but an empty project is not,
				// since only the FOLDER type is exempt.
				if (accept(r) && (!(r instanceof IContainer) || hasChildren(r) || r.getType() == IResource.FOLDER && filter == null)) {
					result.add(r);
				}
			}
		} catch (CoreException e) {
			// On a read failure the error is logged and the members collected so far are returned.
			Logs.logError(e);
		}
		return result.toArray();
	}

	@Override
	public Object getParent(Object element) {
		// The workspace root and non-resources report no parent, so the tree stops climbing there.
		return element instanceof IResource && !(element instanceof IWorkspaceRoot) ? ((IResource) element).getParent() : null;
	}

	@Override
	public boolean hasChildren(Object element) {
		if (!(element instanceof IContainer) || !((IContainer) element).isAccessible()) {
			return false;
		}
		try {
			for (IResource r : ((IContainer) element).members()) {
				if (accept(r) && (!(r instanceof IContainer) || hasChildren(r))) {
					return true;
				}
			}
		} catch (CoreException e) {
			Logs.logError(e);
		}
		return false;
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	@Override
	public void dispose() {
	}
}
