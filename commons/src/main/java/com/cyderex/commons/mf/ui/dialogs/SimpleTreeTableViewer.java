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

	/** Expands (or collapses) the whole tree of a viewer. */
	public abstract static class ExpandCollapseAction extends Action {

		private final boolean expand;

		protected ExpandCollapseAction(boolean expand, boolean checkable) {
			super(expand ? "Expand All" : "Collapse All", checkable ? AS_CHECK_BOX : AS_PUSH_BUTTON);
			this.expand = expand;
		}

		public abstract AbstractTreeViewer getViewer();

		@Override
		public void run() {
			AbstractTreeViewer viewer = getViewer();
			if (viewer == null || viewer.getControl().isDisposed()) {
				return;
			}
			if (expand) {
				viewer.expandAll();
			} else {
				viewer.collapseAll();
			}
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
