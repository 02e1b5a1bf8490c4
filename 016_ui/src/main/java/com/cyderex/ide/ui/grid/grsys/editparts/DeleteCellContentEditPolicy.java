/*
 * Turns a delete request on cell contents into one delete command whose update also marks the
 * enclosing grids for a post-update pass.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.model.IGrid;

import java.util.Collection;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;
import org.eclipse.gef.requests.GroupRequest;

final class DeleteCellContentEditPolicy extends ComponentEditPolicy {

	protected Command createDeleteCommand(GroupRequest deleteRequest) {
		return createDeleteCommand(deleteRequest.getEditParts());
	}

	private static Command createDeleteCommand(List<?> editParts) {
		if (editParts == null || editParts.isEmpty()) {
			return null;
		}

		// A set, so parts that resolve to the same element delete it only once.
		Collection<IMFElement> elementsToDelete = Sets.newHashSet();
		for (Object obj : editParts) {
			EditPart editPart = (EditPart) obj;
			if (editPart instanceof AbstractCellContentEditPart) {
				AbstractCellContentEditPart<?, ?> cep = (AbstractCellContentEditPart<?, ?>) editPart;
				// For a cell shown as content, its parent grid is deleted rather than the part's
				// model.
				if (cep instanceof CellAsContentEditPart) {
					elementsToDelete
							.add(((CellAsContentEditPart) cep).getParentGrid());
				} else {
					elementsToDelete.add((IMFElement) cep.getModel());
				}
			}
		}
		// Requests holding no content parts produce no command.
		if (elementsToDelete.isEmpty()) {
			return null;
		}
		return new DeleteCommand(elementsToDelete) {
			@Override
			protected void handlePreUpdateInvoketion(
					Collection<? extends IMFElement> modelElems,
					MFUpdater updater,
					MFUpdater.MFUpdaterDebugInfo debugInfo) {
				// Each element with an ancestor grid registers that grid with the updater for the
				// post-update; elements outside any grid are skipped.
				if (modelElems == null || modelElems.isEmpty()) {
					return;
				}

				for (IMFElement modelElem : modelElems) {
					IGrid grid = GridHelper.getAncestorGrid(modelElem);
					if (grid == null) {
						continue;
					}

					updater.prepareToPostUpdate(grid, getClass(), debugInfo);
				}
			}
		};
	}
}
