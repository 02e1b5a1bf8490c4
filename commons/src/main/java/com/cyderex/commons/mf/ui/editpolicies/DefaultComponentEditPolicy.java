package com.cyderex.commons.mf.ui.editpolicies;

import java.util.Collections;

import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;
import org.eclipse.gef.requests.GroupRequest;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.commons.mf.ui.editors.DefaultGraphEditorSelectionHandler;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

/**
 * Deleting a part deletes its model element (with the model updater's follow-up changes), by the
 * command of the selection handler of the page the part's viewer belongs to (its diagram or its
 * Outline), if any.
 */
public class DefaultComponentEditPolicy extends ComponentEditPolicy {

	@Override
	protected Command createDeleteCommand(GroupRequest deleteRequest) {
		Object model = getHost().getModel();
		if (!(model instanceof IMFElement) || ((IMFElement) model).getParentElement() == null) {
			return null;
		}
		EditDomain domain = getHost().getViewer().getEditDomain();
		Object page = domain instanceof DefaultEditDomain ? ((DefaultEditDomain) domain).getEditorPart() : null;
		if (page instanceof MFGraphEditor
				&& ((MFGraphEditor) page).getSelectionHandler() instanceof DefaultGraphEditorSelectionHandler) {
			return ((DefaultGraphEditorSelectionHandler) ((MFGraphEditor) page).getSelectionHandler())
					.createDeleteCommand((MFGraphEditor) page, Collections.singleton((IMFElement) model), getHost().getViewer());
		}
		DeleteCommand command = new DeleteCommand(Collections.singletonList((IMFElement) model));
		command.setEditPartViewer(getHost().getViewer());
		return command;
	}
}
