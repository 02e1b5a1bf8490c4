/*
 * Builds a delete command for selected containers from their edit parts. Cells are collected for a
 * RemoveContainersCommand, and the custom locations that own standard containers' grids are
 * collected for a DeleteCommand. Any part that fails its checks makes the whole request return
 * null.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.ui.grid.grsys.commands.RemoveContainersCommand;

import java.util.List;
import java.util.Set;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;
import org.eclipse.gef.requests.GroupRequest;

final class DeleteContainerEditPolicy extends ComponentEditPolicy {

	protected Command createDeleteCommand(GroupRequest deleteRequest) {
		List<?> editParts = deleteRequest.getEditParts();
		if (editParts == null || editParts.isEmpty()) {
			return null;
		}

		IMFRootElement rootElement = null;
		List<ICell> containers = Lists.newArrayList();
		Set<ICustomLocation> customLocationsToRemove = Sets.newHashSet();
		for (Object obj : editParts) {
			EditPart editPart = (EditPart) obj;
			if (editPart instanceof ContainerStandardEditPart) {
				GridCell myGridCell = ((ContainerStandardEditPart) editPart)
						.getMyGridCell();

				// A standard container without a grid cell, or whose grid is not owned by a custom
				// location, cancels the whole deletion.
				if (myGridCell == null) {
					return null;
				}

				IMFElement parent = myGridCell.parentGrid.modelGrid
						.getParentElement();
				if (!(parent instanceof ICustomLocation)) {
					return null;
				} else {
					ICustomLocation customLocation = (ICustomLocation) parent;
					customLocationsToRemove.add(customLocation);
					// The root comes from the first collected item that supplies one.
					if (rootElement == null) {
						rootElement = customLocation.getRootElement();
					}
				}
			}

			if (editPart instanceof AbstractCellEditPart) {
				AbstractCellEditPart<?> cellEditPart = (AbstractCellEditPart<?>) editPart;
				IMFElement model = cellEditPart.getModel();
				// A cell part with no model, or with a model outside any root, also cancels
				// everything.
				if (model == null || model.getRootElement() == null) {
					return null;
				}

				ICell cell = null;
				// For a container with a grid, the cell is the grid's parent element.
				if (editPart instanceof ContainerWithGridEditPart) {
					IGrid grid = ((ContainerWithGridEditPart) editPart)
							.getGrid();
					cell = (ICell) grid.getParentElement();
				} else {
					cell = ((AbstractCellEditPart<?>) editPart).getModelCell();
				}

				if (cell != null) {
					containers.add(cell);
					if (rootElement == null) {
						rootElement = cell.getRootElement();
					}
				}
			}
		}

		// The root is set only when something was collected, so past this check at least one
		// command is added.
		if (rootElement == null) {
			return null;
		}

		CompoundCommand compoundCommand = new CompoundCommand();
		// Containers are removed before their custom locations are deleted.
		if (!containers.isEmpty()) {
			compoundCommand.add(new RemoveContainersCommand(containers,
					rootElement));
		}
		if (!customLocationsToRemove.isEmpty()) {
			compoundCommand.add(new DeleteCommand(customLocationsToRemove));
		}
		// unwrap returns the single command itself when only one was added.
		return compoundCommand.unwrap();
	}
}
