package com.cyderex.commons.mf.ui.actions;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.DeleteAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPart;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.ui.editors.DefaultGraphEditorSelectionHandler;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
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
		Command command = super.createDeleteCommand(objects);
		// elements given as such, without their parts (a list of the page's form gives them): the page's command
		MFGraphEditor graphEditor = getGraphEditor();
		if (command == null && !objects.isEmpty() && !(objects.get(0) instanceof EditPart) && !elements.isEmpty()
				&& graphEditor != null && graphEditor.getSelectionHandler() instanceof DefaultGraphEditorSelectionHandler) {
			command = ((DefaultGraphEditorSelectionHandler) graphEditor.getSelectionHandler()).createDeleteCommand(graphEditor,
					elements, getEditPartViewer());
		}
		return command;
	}

	/** The page the action deletes on: its part, or the active page of its multi-page editor. */
	private MFGraphEditor getGraphEditor() {
		return getWorkbenchPart() instanceof MFMultiEditor ? ((MFMultiEditor) getWorkbenchPart()).getActiveGraphEditor()
				: getWorkbenchPart() instanceof MFGraphEditor ? (MFGraphEditor) getWorkbenchPart() : null;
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
			// what the page does after a deletion (the enterprise project's page deletes the sub-projects' projects)
			MFGraphEditor graphEditor = getGraphEditor();
			if (graphEditor != null && graphEditor.getSelectionHandler() != null) {
				graphEditor.getSelectionHandler().performPostDeleteAction(selection, graphEditor);
			}
		}
	}
}
