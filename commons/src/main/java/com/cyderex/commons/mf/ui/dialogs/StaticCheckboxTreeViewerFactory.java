package com.cyderex.commons.mf.ui.dialogs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * Check box trees over a tree computed once: each object is wrapped in a {@link Node}; checking
 * a node checks its subtree, and a parent is checked (grayed when partly) after its children.
 */
public final class StaticCheckboxTreeViewerFactory {

	private StaticCheckboxTreeViewerFactory() {
	}

	/** The tree shown: a root and the children of each object. */
	public interface IChildrenProvider {

		Object getRoot();

		Collection<?> getChildren(Object element);
	}

	/** An object of the tree with its parent and children. */
	public static final class Node {

		/** How a node is checked: fully, partly (some of its subtree) or not. */
		public enum State {
			CHECKED, GRAYED, UNCHECKED
		}

		public final Object object;

		public final Node parent;

		private final List<Node> children = new ArrayList<Node>();

		private CheckboxTreeViewer viewer;

		Node(Object object, Node parent) {
			this.object = object;
			this.parent = parent;
		}

		public List<Node> getChildren() {
			return children;
		}

		/** This node and all below it. */
		public Set<Node> getNodes() {
			Set<Node> all = new LinkedHashSet<Node>();
			collect(all);
			return all;
		}

		private void collect(Set<Node> all) {
			all.add(this);
			for (Node c : children) {
				c.collect(all);
			}
		}

		/** The node's check state in its viewer (unchecked when not shown in one). */
		public State getState() {
			if (viewer == null) {
				return State.UNCHECKED;
			}
			if (viewer.getGrayed(this)) {
				return State.GRAYED;
			}
			return viewer.getChecked(this) ? State.CHECKED : State.UNCHECKED;
		}

		/** Checks (or unchecks) this node and its subtree and updates its ancestors. */
		public void check(boolean state) {
			if (viewer == null) {
				return;
			}
			viewer.setSubtreeChecked(this, state);
			for (Node n : getNodes()) {
				viewer.setGrayed(n, false);
			}
			for (Node p = parent; p != null; p = p.parent) {
				int checked = 0;
				boolean gray = false;
				for (Node c : p.children) {
					if (viewer.getChecked(c)) {
						checked++;
					}
					gray |= viewer.getGrayed(c);
				}
				viewer.setChecked(p, checked > 0);
				viewer.setGrayed(p, gray || (checked > 0 && checked < p.children.size()));
			}
		}
	}

	private static Node build(Object object, Node parent, IChildrenProvider provider, CheckboxTreeViewer viewer, int depth) {
		Node node = new Node(object, parent);
		node.viewer = viewer;
		if (depth < 64) {
			Collection<?> children = provider.getChildren(object);
			if (children != null) {
				for (Object c : children) {
					node.children.add(build(c, node, provider, viewer, depth + 1));
				}
			}
		}
		return node;
	}

	public static CheckboxTreeViewer createCheckboxTreeViewer(Composite parent, int style, final ICheckStateListener listener,
			final ILabelProvider labelProvider, IChildrenProvider childrenProvider) {
		final CheckboxTreeViewer viewer = new CheckboxTreeViewer(parent, style);
		viewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				return ((Node) input).children.toArray();
			}

			@Override
			public Object[] getChildren(Object element) {
				return ((Node) element).children.toArray();
			}

			@Override
			public Object getParent(Object element) {
				return ((Node) element).parent;
			}

			@Override
			public boolean hasChildren(Object element) {
				return !((Node) element).children.isEmpty();
			}

			@Override
			public void inputChanged(Viewer v, Object oldInput, Object newInput) {
			}

			@Override
			public void dispose() {
			}
		});
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return labelProvider.getText(((Node) element).object);
			}

			@Override
			public Image getImage(Object element) {
				return labelProvider.getImage(((Node) element).object);
			}
		});
		viewer.setInput(build(childrenProvider.getRoot(), null, childrenProvider, viewer, 0));
		viewer.addCheckStateListener(e -> {
			((Node) e.getElement()).check(e.getChecked());
			if (listener != null) {
				listener.checkStateChanged(e);
			}
		});
		return viewer;
	}
}
