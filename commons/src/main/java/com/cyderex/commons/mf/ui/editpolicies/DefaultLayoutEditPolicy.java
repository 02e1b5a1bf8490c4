package com.cyderex.commons.mf.ui.editpolicies;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.LayoutEditPolicy;
import org.eclipse.gef.editpolicies.NonResizableEditPolicy;
import org.eclipse.gef.requests.CreateRequest;

import java.util.Collections;

import com.cyderex.commons.mf.ui.commands.SelectionCommand;

/**
 * Layout policy of nodes whose children are laid out by their figure: creating adds to the host
 * (the command decides where), children cannot be moved by dragging.
 */
public class DefaultLayoutEditPolicy extends LayoutEditPolicy implements MFLayoutEditPolicy {

	public CustomTargetPartProvider getCustomTargetPartProvider() {
		return null;
	}

	@Override
	protected EditPolicy createChildEditPolicy(EditPart child) {
		return new NonResizableEditPolicy();
	}

	@Override
	protected Command getCreateCommand(CreateRequest request) {
		Object newObject = request.getNewObject();
		if (!(newObject instanceof SelectionCommand)) {
			return null;
		}
		SelectionCommand command = (SelectionCommand) newObject;
		command.setSelection(Collections.singletonList(getHost()));
		if (command.getEditPartViewer() == null) {
			command.setEditPartViewer(getHost().getViewer());
		}
		return command.canExecute() ? command : null;
	}

	@Override
	protected Command getMoveChildrenCommand(Request request) {
		return null;
	}
}
