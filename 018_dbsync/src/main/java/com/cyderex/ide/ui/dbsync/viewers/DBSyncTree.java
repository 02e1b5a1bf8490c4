/*
 * Tree viewer for sync nodes that can narrow what it shows to incoming or outgoing changes by
 * swapping between two prebuilt filters. setFilter keeps at most one of these filters installed.
 * getFilteredChildrenCount exposes the viewer's filtered child count for label text.
 */
package com.cyderex.ide.ui.dbsync.viewers;

import com.cyderex.ide.ui.dbsync.Constants;
import com.cyderex.ide.ui.dbsync.Constants.Status;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;
import com.cyderex.ide.ui.dbsync.model.SyncNode;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class DBSyncTree extends TreeViewer{

	private TreeFilter incomingTreeFilter = new TreeFilter(Constants.Status.IN);
	private TreeFilter outgoingTreeFilter = new TreeFilter(Constants.Status.OUT);

	public DBSyncTree(Composite composite) {
		super(composite, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
	}

	public void selectAndReveal(Object obj) {
	    ISelection selection = new StructuredSelection(obj);
	    setSelection(selection, true);
	}

	public void selectAndReveal(Object[] objs) {
	    ISelection selection = new StructuredSelection(objs);
	    setSelection(selection, true);
	}

	/**
	 * Only the first installed filter is treated as the current one, and any status other than IN
	 * or OUT removes it so everything is shown.
	 */
	public void setFilter(Status status) {
		ViewerFilter currentfilter = null;
		ViewerFilter[] filters = getFilters();
		if (filters.length != 0)
			currentfilter = filters[0];
		ViewerFilter newFilter = null;

		if (Status.IN == status)
			newFilter = incomingTreeFilter;
		else if (Status.OUT == status)
			newFilter = outgoingTreeFilter;

		// Skips the remove and add when the requested filter is already the current one.
		if (newFilter != currentfilter) {
			if (currentfilter != null) {
				removeFilter(currentfilter);
			}
			if (newFilter != null) {
				addFilter(newFilter);
			}
		}
	}
	
	public int getFilteredChildrenCount(Object obj){
		return super.getFilteredChildren(obj).length;
	}

	private class TreeFilter extends ViewerFilter {

		public Constants.Status filterStatus;

		public TreeFilter(Constants.Status filterStatus) {
			this.filterStatus = filterStatus;
		}

		public boolean select(Viewer viewer, Object parentObject, Object object) {

			// Category objects and the model root always pass, so this filter prunes only SyncNode
			// items.
			if (!(object instanceof SyncNode) || object instanceof DBSyncModel)
				return true;
			return accept((SyncNode) object);
		}

		private boolean accept(SyncNode node) {
			if (node.getOperation() == Constants.Operation.REMOVE)
				return false;

			// A node is kept when any descendant passes, e.g. an OUT table with an IN child stays
			// visible under the IN filter so that child can be reached.
			for (SyncNode child : node.getChildren())
				if (accept(child))
					return true;

			Status status = node.getStatus();
			// A node with no status passes either filter.
			if (status != null && filterStatus != status)
				return false;

			return true;
		}
	}

}
