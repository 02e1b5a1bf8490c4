package com.cyderex.commons.mf.ui.dialogs;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.dialogs.PatternFilter;

/**
 * A filter of a filtered tree that also shows the children of the elements matching the
 * pattern.
 */
public class ShowChildrenPatternFilter extends PatternFilter {

	@Override
	public boolean isElementVisible(Viewer viewer, Object element) {
		if (super.isElementVisible(viewer, element)) {
			return true;
		}
		if (viewer instanceof TreeViewer && ((TreeViewer) viewer).getContentProvider() instanceof ITreeContentProvider) {
			ITreeContentProvider cp = (ITreeContentProvider) ((TreeViewer) viewer).getContentProvider();
			for (Object p = cp.getParent(element); p != null; p = cp.getParent(p)) {
				if (isLeafMatch(viewer, p)) {
					return true;
				}
			}
		}
		return false;
	}
}
