package com.cyderex.ide.ui.grid.dnd;

import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Creation request of a drop from the grid pool tree: it carries the tree selection being dragged
 * (nodes of GridTreeNodes) and the drop location.
 */
public final class GridTransferRequest extends CreateRequest {

	private IStructuredSelection selection;

	public void setSourceSelection(final IStructuredSelection selection) {
		this.selection = selection;
	}

	public IStructuredSelection getSelection() {
		return this.selection;
	}
}
