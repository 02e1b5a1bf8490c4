package com.cyderex.commons.mf.ui.explorer.actions;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.ui.actions.DeleteResourceAction;

/**
 * Deletes resources with hooks around: preRun may cancel (false), the selection may be changed
 * before the delete and postRun follows it.
 */
public class MFDeleteResourceAction extends DeleteResourceAction {

	public MFDeleteResourceAction(IShellProvider provider) {
		super(provider);
	}

	/** False cancels the delete; null or true go on. */
	protected Boolean preRun() {
		return Boolean.TRUE;
	}

	protected IStructuredSelection recomputeSelection(IStructuredSelection selection) {
		return selection;
	}

	protected void postRun() {
	}

	@Override
	public void run() {
		if (Boolean.FALSE.equals(preRun())) {
			return;
		}
		IStructuredSelection selection = recomputeSelection(getStructuredSelection());
		if (selection != getStructuredSelection()) {
			selectionChanged(selection);
		}
		super.run();
		postRun();
	}
}
