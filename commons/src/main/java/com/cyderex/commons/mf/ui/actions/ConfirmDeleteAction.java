package com.cyderex.commons.mf.ui.actions;

import java.util.List;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.DeleteAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;

/** Delete that asks for confirmation first, on the selection of the given viewer (or of the part). */
public class ConfirmDeleteAction extends DeleteAction {

	private final EditPartViewer editPartViewer;

	public ConfirmDeleteAction(IWorkbenchPart part, EditPartViewer editPartViewer) {
		super(part);
		this.editPartViewer = editPartViewer;
		if (editPartViewer != null) {
			setSelectionProvider(editPartViewer);
		}
	}

	protected EditPartViewer getEditPartViewer() {
		return editPartViewer;
	}

	/** Gives the action a selection of the caller's. */
	@Override
	public void setSelection(org.eclipse.jface.viewers.ISelection selection) {
		super.setSelection(selection);
	}

	protected String getConfirmMessage(List<?> selectedObjects) {
		return selectedObjects.size() == 1 ? "Delete the selected element?"
				: "Delete the " + selectedObjects.size() + " selected elements?";
	}

	@Override
	public void run() {
		List<?> selection = getSelectedObjects();
		Command command = createDeleteCommand(selection);
		if (command == null || !command.canExecute()) {
			return;
		}
		if (MessageDialog.openConfirm(getWorkbenchPart().getSite().getShell(), "Confirm Delete",
				getConfirmMessage(selection))) {
			execute(command);
		}
	}
}
