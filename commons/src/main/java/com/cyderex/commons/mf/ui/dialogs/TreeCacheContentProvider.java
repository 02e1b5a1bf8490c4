/*
 * Caches the children that a subclass computes for each parent and records each child's parent at
 * the same time. Because of this, getParent answers only for elements whose parent's children have
 * already been asked for. getElements treats the input like any other parent.
 */
package com.cyderex.commons.mf.ui.dialogs;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * A tree content provider that computes the children of each element once and remembers their
 * parent; the cache is cleared when the input changes (unless told otherwise).
 */
public abstract class TreeCacheContentProvider<T> implements ITreeContentProvider {

	private final Map<Object, Object[]> children = new HashMap<Object, Object[]>();

	private final Map<Object, Object> parents = new HashMap<Object, Object>();

	/** The children of parentElement. */
	public abstract Collection<T> computeChildren(T parentElement);

	protected boolean clearCacheWhenInputChanged() {
		return true;
	}

	@Override
	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object[] getChildren(Object parentElement) {
		// A null result from computeChildren is stored as an empty array, so it is not computed
		// again. If one child appears under two parents, the parent looked up last is the one kept
		// in parents.
		Object[] result = children.get(parentElement);
		if (result == null) {
			Collection<T> computed = computeChildren((T) parentElement);
			result = computed == null ? new Object[0] : computed.toArray();
			children.put(parentElement, result);
			for (Object c : result) {
				parents.put(c, parentElement);
			}
		}
		return result;
	}

	@Override
	public Object getParent(Object element) {
		return parents.get(element);
	}

	@Override
	public boolean hasChildren(Object element) {
		return getChildren(element).length > 0;
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Subclasses that return false keep both maps across input changes; dispose still clears
		// them.
		if (clearCacheWhenInputChanged()) {
			children.clear();
			parents.clear();
		}
	}

	@Override
	public void dispose() {
		children.clear();
		parents.clear();
	}
}
