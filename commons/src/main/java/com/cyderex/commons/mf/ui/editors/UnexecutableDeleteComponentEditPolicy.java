package com.cyderex.commons.mf.ui.editors;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;
import org.eclipse.gef.requests.GroupRequest;

/** The component role of parts that cannot be deleted: a delete request gets a command that cannot run. */
public class UnexecutableDeleteComponentEditPolicy extends ComponentEditPolicy {

	@Override
	protected Command createDeleteCommand(GroupRequest deleteRequest) {
		return UnexecutableCommand.INSTANCE;
	}
}
