/*
 * Deletes hidden custom location parts, building one DeleteCommandCustomLocation for each part
 * with a model and joining them in a compound command.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.ui.grid.grsys.commands.DeleteCommandCustomLocation;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;
import org.eclipse.gef.requests.GroupRequest;

final class DeleteCustomLocationEditPolicy extends ComponentEditPolicy {

	protected Command createDeleteCommand(GroupRequest deleteRequest) {
		return createDeleteCommand(deleteRequest.getEditParts());
	}

	private static Command createDeleteCommand(List<?> editParts) {
		if (editParts == null || editParts.isEmpty()) {
			return null;
		}

		CompoundCommand compoundCommand = new CompoundCommand();
		for (Object obj : editParts) {
			EditPart editPart = (EditPart) obj;
			if (editPart instanceof CustomLocationHiddenEditPart) {
				CustomLocationHiddenEditPart customLocationEditPart = (CustomLocationHiddenEditPart) editPart;
				ICustomLocation customLocation = customLocationEditPart
						.getModel();
				if (customLocation != null) {
					// The second argument is null, and the editor part comes from the
					// configuration of the grid root that parents this part.
					compoundCommand.add(new DeleteCommandCustomLocation(
							customLocation,
							null,
							customLocationEditPart
									.getParent().getConfiguration().layoutViewerEditorPart));
				}
			}
		}

		// When no part qualified there is nothing to run, so null is returned; a single command
		// comes back unwrapped.
		if (compoundCommand.isEmpty()) {
			return null;
		}
		return compoundCommand.unwrap();
	}

}
