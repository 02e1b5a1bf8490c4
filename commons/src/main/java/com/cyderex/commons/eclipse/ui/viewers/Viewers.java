package com.cyderex.commons.eclipse.ui.viewers;

import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class Viewers {

	protected Viewers() {
	}

	/**
	 * Shows only the resources of the set, what is under them, and the containers leading to
	 * them.
	 */
	public static ViewerFilter newWorkbenchViewerFilter(final Set<? extends IResource> resources) {
		return new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				if (!(element instanceof IResource)) {
					return false;
				}
				IResource resource = (IResource) element;
				for (IResource r : resources) {
					if (resource.getFullPath().isPrefixOf(r.getFullPath())
							|| r.getFullPath().isPrefixOf(resource.getFullPath())) {
						return true;
					}
				}
				return false;
			}
		};
	}

	/**
	 * Checks the elements and what is under them; the containers above them become checked and
	 * grayed (partly checked) or fully checked after their children.
	 */
	public static void setDefaultCheckedElements(CheckboxTreeViewer viewer, Object[] elements) {
		for (Object element : elements) {
			viewer.setSubtreeChecked(element, true);
			viewer.setGrayed(element, false);
			updateAncestors(viewer, element);
		}
	}

	/**
	 * Checking or unchecking an element does the same to everything under it and updates its
	 * ancestors: checked when all their children are, grayed when some are.
	 */
	public static void addDefaultCheckStateListener(final CheckboxTreeViewer viewer) {
		viewer.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				Object element = event.getElement();
				viewer.setSubtreeChecked(element, event.getChecked());
				viewer.setGrayed(element, false);
				updateAncestors(viewer, element);
			}
		});
	}

	private static Object getParent(CheckboxTreeViewer viewer, Object element) {
		if (viewer.getContentProvider() instanceof ITreeContentProvider) {
			Object parent = ((ITreeContentProvider) viewer.getContentProvider()).getParent(element);
			if (parent != null) {
				return parent;
			}
		}
		if (element instanceof IResource) {
			IContainer parent = ((IResource) element).getParent();
			return parent != null && parent.getType() != IResource.ROOT ? parent : null;
		}
		return null;
	}

	private static void updateAncestors(CheckboxTreeViewer viewer, Object element) {
		ITreeContentProvider provider = viewer.getContentProvider() instanceof ITreeContentProvider
				? (ITreeContentProvider) viewer.getContentProvider() : null;
		for (Object parent = getParent(viewer, element); parent != null
				&& parent != viewer.getInput(); parent = getParent(viewer, parent)) {
			Object[] children = provider != null ? provider.getChildren(parent) : new Object[0];
			int checked = 0;
			boolean grayed = false;
			for (Object child : children) {
				if (viewer.getChecked(child)) {
					checked++;
					grayed |= viewer.getGrayed(child);
				}
			}
			boolean all = checked == children.length && children.length > 0 && !grayed;
			viewer.setChecked(parent, checked > 0);
			viewer.setGrayed(parent, checked > 0 && !all);
		}
	}
}
