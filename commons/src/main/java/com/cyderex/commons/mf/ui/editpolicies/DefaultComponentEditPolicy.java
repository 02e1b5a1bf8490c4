package com.cyderex.commons.mf.ui.editpolicies;

import java.util.Collections;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;
import org.eclipse.gef.requests.GroupRequest;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;

/** Deleting a part deletes its model element (with the model updater's follow-up changes). */
public class DefaultComponentEditPolicy extends ComponentEditPolicy {

	@Override
	protected Command createDeleteCommand(GroupRequest deleteRequest) {
		Object model = getHost().getModel();
		if (!(model instanceof IMFElement) || ((IMFElement) model).getParentElement() == null) {
			return null;
		}
		DeleteCommand command = new DeleteCommand(Collections.singletonList((IMFElement) model));
		command.setEditPartViewer(getHost().getViewer());
		return command;
	}
}
