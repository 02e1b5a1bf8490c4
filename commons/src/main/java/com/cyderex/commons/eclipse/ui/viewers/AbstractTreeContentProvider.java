package com.cyderex.commons.eclipse.ui.viewers;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * A tree content provider defined by getChildren: the input's children are the root elements,
 * an element has children when getChildren answers some, and parents are unknown unless
 * getParent is overridden.
 */
public abstract class AbstractTreeContentProvider implements ITreeContentProvider {

	private static final Object[] NONE = new Object[0];

	public Object[] getElements(Object inputElement) {
		Object[] children = getChildren(inputElement);
		return children != null ? children : NONE;
	}

	public boolean hasChildren(Object element) {
		Object[] children = getChildren(element);
		return children != null && children.length > 0;
	}

	public Object getParent(Object element) {
		return null;
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	public void dispose() {
	}
}
