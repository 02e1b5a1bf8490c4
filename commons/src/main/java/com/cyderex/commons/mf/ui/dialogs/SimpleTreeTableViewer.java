/*
 * Provides a tree viewer that shows headers and grid lines and can be filled in one call from
 * plain collections, plus actions that expand or collapse a whole tree viewer. init measures the
 * font's average character width to size the columns, replaces any earlier columns, then installs
 * a content provider over the roots and children map, the label provider and a comparator before
 * it sets the input. ExpandCollapseAction looks up its viewer through getViewer each time it runs,
 * and createExpandCollapseAction binds it to one fixed viewer.
 */
package com.cyderex.commons.mf.ui.dialogs;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * A tree viewer with table columns, and the expand/collapse actions of tree viewers.
 */
public class SimpleTreeTableViewer extends TreeViewer {

	public SimpleTreeTableViewer(Composite parent, int style) {
		super(parent, style);
		getTree().setHeaderVisible(true);
		getTree().setLinesVisible(true);
	}

	/**
	 * Shows the tree: columns (title, width in characters), the root nodes and the children of each
	 * node; siblings are ordered by the comparator where it applies to them (by label otherwise);
	 * expandAll opens the whole tree.
	 */
	public void init(com.cyderex.commons.startup.commons.Pair<String, Integer>[] columns, final java.util.Collection<?> roots,
			final java.util.Map<?, ? extends java.util.Collection<?>> childrenMap, final java.util.Comparator<?> comparator,
			org.eclipse.jface.viewers.IBaseLabelProvider labelProvider, boolean expandAll) {
		org.eclipse.swt.widgets.Tree tree = getTree();
		// A temporary GC reads the average character width of the tree's font; it is disposed in
		// finally because a GC holds native resources. The width is rounded up, so 6.2 pixels
		// becomes 7.
		org.eclipse.swt.graphics.GC gc = new org.eclipse.swt.graphics.GC(tree);
		int charWidth;
		try {
			charWidth = (int) Math.ceil(gc.getFontMetrics().getAverageCharacterWidth());
		} finally {
			gc.dispose();
		}
		// Columns left by an earlier init are disposed, so calling init again replaces the columns
		// instead of adding to them.
		for (org.eclipse.swt.widgets.TreeColumn c : tree.getColumns()) {
			c.dispose();
		}
		if (columns != null) {
			for (com.cyderex.commons.startup.commons.Pair<String, Integer> column : columns) {
				org.eclipse.swt.widgets.TreeColumn c = new org.eclipse.swt.widgets.TreeColumn(tree, org.eclipse.swt.SWT.LEFT);
				c.setText(column.first != null ? column.first : "");
				// A null width means 20 characters, and widths below one are raised to one. With
				// 7-pixel characters, 20 gives 140 pixels and 0 gives 7.
				c.setWidth(Math.max(1, column.second != null ? column.second : 20) * charWidth);
				c.setResizable(true);
			}
		}
		// Top-level elements come from roots, and children come from childrenMap by key lookup, so
		// an element missing from the map is a leaf. getParent always returns null, so the viewer
		// cannot find an element's ancestors from the element itself.
		setContentProvider(new org.eclipse.jface.viewers.ITreeContentProvider() {
			@Override
			public Object[] getElements(Object inputElement) {
				return roots != null ? roots.toArray() : new Object[0];
			}

			@Override
			public Object[] getChildren(Object parentElement) {
				java.util.Collection<?> children = childrenMap != null ? childrenMap.get(parentElement) : null;
				return children != null ? children.toArray() : new Object[0];
			}

			@Override
			public Object getParent(Object element) {
				return null;
			}

			@Override
			public boolean hasChildren(Object element) {
				return getChildren(element).length > 0;
			}
		});
		setLabelProvider(labelProvider);
		setComparator(new org.eclipse.jface.viewers.ViewerComparator() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public int compare(org.eclipse.jface.viewers.Viewer viewer, Object e1, Object e2) {
				if (comparator != null) {
					try {
						// The comparator is applied raw. A ClassCastException from nodes it cannot
						// handle falls through to the label ordering below.
						return ((java.util.Comparator) comparator).compare(e1, e2);
					} catch (ClassCastException e) {
						// the comparator is for other kinds of nodes
					}
				}
				// Case-insensitive comparison of labels; a null label is compared as the text
				// "null".
				return String.valueOf(text(e1)).compareToIgnoreCase(String.valueOf(text(e2)));
			}

			private String text(Object element) {
				org.eclipse.jface.viewers.IBaseLabelProvider lp = getLabelProvider();
				// With a table label provider, the first column's text is the sort key.
				if (lp instanceof org.eclipse.jface.viewers.ITableLabelProvider) {
					return ((org.eclipse.jface.viewers.ITableLabelProvider) lp).getColumnText(element, 0);
				}
				return lp instanceof org.eclipse.jface.viewers.ILabelProvider ? ((org.eclipse.jface.viewers.ILabelProvider) lp).getText(element)
						: String.valueOf(element);
			}
		});
		// roots is also the viewer's input, although the content provider reads its own captured
		// roots and ignores the input argument.
		setInput(roots);
		if (expandAll) {
			expandAll();
		}
	}

	/** Expands (or collapses) the whole tree of a viewer. */
	public abstract static class ExpandCollapseAction extends Action {

		private final boolean expand;

		protected ExpandCollapseAction(boolean expand, boolean checkable) {
			// checkable makes the action a check box; otherwise it is a push button.
			super(expand ? "Expand All" : "Collapse All", checkable ? AS_CHECK_BOX : AS_PUSH_BUTTON);
			this.expand = expand;
		}

		public abstract AbstractTreeViewer getViewer();

		/** How many levels an expansion opens (all by default). */
		protected int getLevels() {
			return AbstractTreeViewer.ALL_LEVELS;
		}

		/** Expands the node by {@link #getLevels()} levels, or collapses it entirely. */
		protected void perform(Object node) {
			AbstractTreeViewer viewer = getViewer();
			// Does nothing when there is no viewer, the control is disposed, or there is no node.
			if (viewer == null || viewer.getControl().isDisposed() || node == null) {
				return;
			}
			if (expand) {
				viewer.expandToLevel(node, getLevels());
			} else {
				// Collapsing always goes through all levels, whatever getLevels returns.
				viewer.collapseToLevel(node, AbstractTreeViewer.ALL_LEVELS);
			}
		}

		@Override
		public void run() {
			AbstractTreeViewer viewer = getViewer();
			if (viewer == null || viewer.getControl().isDisposed()) {
				return;
			}
			// The viewer's input is the node acted on, so the whole tree opens or closes from its
			// top.
			perform(viewer.getInput());
		}
	}

	public static Action createExpandCollapseAction(final AbstractTreeViewer viewer, boolean expand) {
		return new ExpandCollapseAction(expand, false) {
			@Override
			public AbstractTreeViewer getViewer() {
				return viewer;
			}
		};
	}
}
