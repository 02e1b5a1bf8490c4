package com.cyderex.commons.mf.ui.explorer.actions;

import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.actions.ActionGroup;

/**
 * A group of the explorer's actions.
 */
public abstract class MFExplorerActionGroup extends ActionGroup {

	private final MFExplorerView explorerView;

	protected MFExplorerActionGroup(MFExplorerView explorerView) {
		this.explorerView = explorerView;
		makeActions();
	}

	/** Makes the group's actions (called by the constructor; the view's selection provider is set by then). */
	protected void makeActions() {
	}

	public MFExplorerView getExplorerView() {
		return explorerView;
	}

	/** The group's action of the id, null if it has none (commands run the explorer's actions through it). */
	public org.eclipse.jface.action.IAction getActionById(String actionId) {
		return null;
	}

	/** The selection the actions work on. */
	protected IStructuredSelection getSelection() {
		ISelection s = getContext() != null ? getContext().getSelection() : null;
		return s instanceof IStructuredSelection ? (IStructuredSelection) s : StructuredSelection.EMPTY;
	}
}
