package com.cyderex.commons.mf.ui.actions;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.DeleteAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPart;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;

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

	/** None when the clipboard handler of a selected element refuses its deletion with this selection. */
	@Override
	public Command createDeleteCommand(List objects) {
		Set<IMFElement> elements = new LinkedHashSet<IMFElement>(
				SelectionHelper.getModelElements(new StructuredSelection(objects), false));
		for (IMFElement element : elements) {
			IMFClipboardHandler handler = element.getClipboardHandler();
			if (handler != null && !handler.canDelete(element, elements)) {
				return null;
			}
		}
		return super.createDeleteCommand(objects);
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
