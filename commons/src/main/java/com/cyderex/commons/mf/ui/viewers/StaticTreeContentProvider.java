package com.cyderex.commons.mf.ui.viewers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

import com.cyderex.commons.mf.IMFElement;

/**
 * A content provider of a tree that does not change while shown: the children of each element
 * are computed once ({@link #computeChildrenFor(Object)}) and remembered with their parent until
 * the input changes.
 */
public abstract class StaticTreeContentProvider implements ITreeContentProvider {

	private final Map<Object, Object[]> children = new IdentityHashMap<Object, Object[]>();

	private final Map<Object, Object> parents = new HashMap<Object, Object>();

	private Object currentInput;

	/** The children of parent (the input's children for the input). */
	protected abstract Object[] computeChildrenFor(Object parent);

	public Object getCurrentInput() {
		return currentInput;
	}

	/** Asked only of the input, also before the viewer hands it on (a tree dialog checks the tree isn't empty first). */
	@Override
	public Object[] getElements(Object inputElement) {
		currentInput = inputElement;
		return getChildren(inputElement);
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		Object[] result = children.get(parentElement);
		if (result == null) {
			result = computeChildrenFor(parentElement);
			if (result == null) {
				result = new Object[0];
			}
			children.put(parentElement, result);
			for (Object child : result) {
				parents.put(child, parentElement);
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

	/**
	 * The path from a child of the input down to element, or an empty list when not found. Asked before any input (to
	 * preselect a dialog's current value), a model element's tree starts at its model's root.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> computePath(Object element) {
		List<Object> path = new ArrayList<Object>();
		if (currentInput == null && element instanceof IMFElement) {
			currentInput = ((IMFElement) element).getRootElement();
		}
		if (currentInput != null && find(currentInput, element, path, 0)) {
			return (List<T>) path;
		}
		return new ArrayList<T>();
	}

	private boolean find(Object parent, Object element, List<Object> path, int depth) {
		if (depth > 64) {
			return false;
		}
		for (Object child : getChildren(parent)) {
			path.add(child);
			if (child == element || child.equals(element) || find(child, element, path, depth + 1)) {
				return true;
			}
			path.remove(path.size() - 1);
		}
		return false;
	}

	@Override
	public final void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		children.clear();
		parents.clear();
		currentInput = newInput;
		handleInputChanged(viewer, oldInput, newInput);
	}

	protected void handleInputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	@Override
	public final void dispose() {
		children.clear();
		parents.clear();
		handleDispose();
	}

	protected void handleDispose() {
	}
}
