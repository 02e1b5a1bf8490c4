/*
 * Layout policy for the page edit part. It creates a custom location when a custom-location tree
 * node is dropped on a generic page, and it returns no command for moves.
 */
package com.cyderex.ide.ui.grid.std.editparts;

import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.ui.grid.dnd.GridTransferRequest;
import com.cyderex.ide.ui.grid.std.commands.AddCustomLocationCommand;
import com.cyderex.ide.ui.grid.views.GridTreeNodes;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.LayoutEditPolicy;
import org.eclipse.gef.editpolicies.NonResizableEditPolicy;
import org.eclipse.gef.requests.CreateRequest;

final class PageLayoutEditPolicy extends LayoutEditPolicy {

	protected EditPolicy createChildEditPolicy(final EditPart child) {
		return new NonResizableEditPolicy();
	}

	protected Command getCreateCommand(final CreateRequest request) {
		if (!(request instanceof GridTransferRequest)) {
			return null;
		}
		final Object sourceElem = ((GridTransferRequest) request).getSelection().getFirstElement();
		final Object targetElem = getHost().getModel();
		// Both checks must pass: the right node type and a host that is an IGenericPage; otherwise
		// the drop is refused.
		if (sourceElem instanceof GridTreeNodes.CustomLocationGridTreeNode && targetElem instanceof IGenericPage) {
			final GridTreeNodes.CustomLocationGridTreeNode location = (GridTreeNodes.CustomLocationGridTreeNode) sourceElem;
			// The new location is identified only by the dropped node's name.
			final AddCustomLocationCommand cmd = new AddCustomLocationCommand((IGenericPage)targetElem, location.getName());
			cmd.setEditPartViewer(getHost().getViewer());
			return cmd;
		}
		return null;
	}

	protected Command getMoveChildrenCommand(final Request request) {
		// Null turns down any move or reorder of the page's direct children.
		return null;
	}
}
