/*
 * Supplies tree content for a container chooser. A workspace input gives its accessible projects,
 * and an accessible project or folder gives only its folder members, so files never appear.
 * Children are recomputed on every call, and getElements and hasChildren both go through
 * getChildren.
 */
package com.cyderex.commons.mf.ui.wizards;

import com.cyderex.commons.eclipse.core.runtime.Logs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * The open projects of a workspace and their folders.
 */
public class MFContainerContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getChildren(Object element) {
		List<Object> result = new ArrayList<Object>();
		if (element instanceof IWorkspace) {
			for (IProject p : ((IWorkspace) element).getRoot().getProjects()) {
				if (p.isAccessible()) {
					result.add(p);
				}
			}
		} else if (element instanceof IContainer && ((IContainer) element).isAccessible()) {
			try {
				for (IResource r : ((IContainer) element).members()) {
					if (r.getType() == IResource.FOLDER) {
						result.add(r);
					}
				}
			} catch (CoreException e) {
				// When members() fails, the error is logged and the element shows no children.
				Logs.logError(e);
			}
		}
		// Any other input, such as null or a file, yields an empty array.
		return result.toArray();
	}

	@Override
	public Object[] getElements(Object element) {
		return getChildren(element);
	}

	@Override
	public Object getParent(Object element) {
		// A project's parent is the workspace root, not the IWorkspace used as input.
		return element instanceof IResource ? ((IResource) element).getParent() : null;
	}

	@Override
	public boolean hasChildren(Object element) {
		// Lists all members just to test for any, so each node shown costs a members() call.
		return getChildren(element).length > 0;
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	@Override
	public void dispose() {
	}
}
