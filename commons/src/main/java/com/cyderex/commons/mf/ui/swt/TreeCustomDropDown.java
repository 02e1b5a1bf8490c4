package com.cyderex.commons.mf.ui.swt;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;

/**
 * A drop-down showing a tree: the children of its input's root at the top level, each expandable
 * to its own children. A click (or Enter) on an element chooses it.
 */
public class TreeCustomDropDown extends AbstractCustomDropDown {

	/** The tree a drop-down shows, from its root (which is not shown itself). */
	public interface ITreeCustomDropDownInput extends ICustomDropDownInput {

		Object getRoot();

		Object[] getChildren(Object parentElement);

		Object getParent(Object element);
	}

	/** A tree given by two maps, copied when made: parent to its children, child to its parent. */
	public static class TreeUnmodifiableDropDownInput implements ITreeCustomDropDownInput {

		private final Object root;

		private final Map<Object, Object[]> parentChildMap;

		private final Map<Object, Object> childParentMap;

		public TreeUnmodifiableDropDownInput(Object root, Map<Object, Object[]> parentChildMap,
				Map<Object, Object> childParentMap) {
			this.root = root;
			this.parentChildMap = Collections.unmodifiableMap(new HashMap<Object, Object[]>(parentChildMap));
			this.childParentMap = Collections.unmodifiableMap(new HashMap<Object, Object>(childParentMap));
		}

		@Override
		public Object getRoot() {
			return root;
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			Object[] children = parentChildMap.get(parentElement);
			return children == null ? new Object[0] : children.clone();
		}

		@Override
		public Object getParent(Object element) {
			return childParentMap.get(element);
		}

		/** How many elements the tree holds below its root. */
		@Override
		public int size() {
			return childParentMap.size() - (childParentMap.containsKey(root) ? 1 : 0);
		}

		@Override
		public boolean isEmpty() {
			return size() == 0;
		}

		@Override
		public int getPreferredVisibleRows() {
			return size();
		}
	}

	private TreeViewer viewer;

	public TreeCustomDropDown(ITreeCustomDropDownInput input, ILabelProvider labelProvider) {
		super(input, labelProvider);
	}

	@Override
	public ITreeCustomDropDownInput getInput() {
		return (ITreeCustomDropDownInput) input;
	}

	@Override
	protected Control createContents(Composite parent) {
		final ITreeCustomDropDownInput treeInput = getInput();
		viewer = new TreeViewer(parent, SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
		viewer.setContentProvider(new ITreeContentProvider() {

			@Override
			public Object[] getElements(Object inputElement) {
				return treeInput.getChildren(treeInput.getRoot());
			}

			@Override
			public Object[] getChildren(Object parentElement) {
				return treeInput.getChildren(parentElement);
			}

			@Override
			public Object getParent(Object element) {
				return treeInput.getParent(element);
			}

			@Override
			public boolean hasChildren(Object element) {
				Object[] children = treeInput.getChildren(element);
				return children != null && children.length > 0;
			}
		});
		if (labelProvider != null) {
			viewer.setLabelProvider(labelProvider);
		}
		viewer.setInput(treeInput);
		final Tree tree = viewer.getTree();
		tree.addListener(SWT.MouseUp, event -> {
			org.eclipse.swt.graphics.Point point = new org.eclipse.swt.graphics.Point(event.x, event.y);
			org.eclipse.swt.widgets.TreeItem item = tree.getItem(point);
			// a click on the expand toggle (outside the item's text and image) only expands
			if (event.button == 1 && item != null && item.getBounds().contains(point)) {
				chooseSelected();
			}
		});
		tree.addListener(SWT.DefaultSelection, event -> chooseSelected());
		tree.addListener(SWT.Traverse, event -> {
			if (event.detail == SWT.TRAVERSE_ESCAPE) {
				close();
			}
		});
		return tree;
	}

	private void chooseSelected() {
		Object element = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
		if (element != null) {
			elementSelected(element);
		}
	}

	@Override
	protected int getItemHeight(Control contents) {
		return ((Tree) contents).getItemHeight();
	}
}
