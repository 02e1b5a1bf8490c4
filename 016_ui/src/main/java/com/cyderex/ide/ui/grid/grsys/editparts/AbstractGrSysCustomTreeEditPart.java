/*
 * Tree edit part base for the outline view. It finds its root through its parent and tolerates
 * being detached or having its tree item already gone. It starts a drag of tree items, and on an
 * open request it toggles expansion of its item, optionally down the whole subtree.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import java.util.List;

import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.TreeEditPart;
import org.eclipse.gef.editparts.AbstractTreeEditPart;
import org.eclipse.gef.tools.DragTreeItemsTracker;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

abstract class AbstractGrSysCustomTreeEditPart extends AbstractTreeEditPart {

	@Override
	public final RootEditPart getRoot() {
		// Null once detached from a parent, which unregisterModel relies on to skip registry
		// cleanup.
		return getParent() != null ? getParent().getRoot() : null;
	}

	@Override
	protected final void unregisterModel() {
		if ( getRoot() == null) {
			return;
		}
		super.unregisterModel();
	}

	@Override
	protected final void removeChildVisual(EditPart childEditPart) {
		TreeEditPart treeEditPart = (TreeEditPart) childEditPart;
		final Widget widget = treeEditPart.getWidget();
		// The child's tree item is disposed only if it still exists, and the reference is then
		// cleared, so a second removal does nothing.
		if ( widget == null) {
			// Already removed
			return;
		}
		if ( !widget.isDisposed()) {
			widget.dispose();
		}
		treeEditPart.setWidget( null);
	}

	@Override
	protected abstract List<?> getModelChildren();

	@Override
	public final DragTracker getDragTracker(Request req) {
		return new DragTreeItemsTracker( this);
	}

	public abstract void refreshVisuals();

	@Override
	public final void performRequest(Request request) {
		// Only open requests are handled, flipping expansion of this item alone; all other
		// requests are ignored.
		if ( request.getType() == RequestConstants.REQ_OPEN) {
			toggleExpand( !isExpanded(), false);
		}
	}

	protected final void toggleExpand(boolean expand, boolean recursively) {
		if ( widget instanceof TreeItem ) {
			TreeItem item = (TreeItem) widget;
			toggleExpand( item, expand, recursively);
		}
	}

	private final void toggleExpand(TreeItem item, boolean expand, boolean recursively) {
		if ( item == null) {
			return;
		}
		item.setExpanded( expand);
		if ( !recursively) {
			return;
		}
		TreeItem[] treeItems = item.getItems();
		for ( int i = 0; treeItems != null && i < treeItems.length; i++) {
			toggleExpand( treeItems[i], expand, recursively);
		}
	}

	private final boolean isExpanded() {
		// False when the widget is not a tree item, as for the tree itself.
		if ( widget instanceof TreeItem) {
			TreeItem item = (TreeItem) widget;
			return item.getExpanded();
		}
		return false;
	}

}
