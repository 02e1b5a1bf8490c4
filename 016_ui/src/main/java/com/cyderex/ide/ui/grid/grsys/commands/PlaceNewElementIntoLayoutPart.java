/*
 * Creates elements from a pool node and adds them into the single grid of a grid container, with
 * no removals and no grid refresh afterwards. Elements are created once in the constructor; the
 * single grid's type then decides where each one is placed.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridSystemFixerHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IGridContainer;
import com.cyderex.ide.model.ILayoutLocation;

import java.util.Collection;
import java.util.List;

public final class PlaceNewElementIntoLayoutPart extends AbstractCommand {
	private final IGridContainer gridContainer;
	private final Collection<IMFElement> elementsToPlace;
	private final GridType gridType;
	private final IGrid subGrid;

	public PlaceNewElementIntoLayoutPart(IGridContainer gridContainer,
			Object poolNode) {
		super(gridContainer.getRootElement(), false);
		this.gridContainer = gridContainer;
		Preconditions.checkNotNull(gridContainer);
		Preconditions.checkNotNull(poolNode);
		this.elementsToPlace = PlaceNewElementCommand.createNewElements(
				poolNode, gridContainer);
		// A container without a single grid leaves gridType null, which makes canExecute return
		// false.
		this.subGrid = GridHelper.getSingleGrid(gridContainer);
		if (this.subGrid != null) {
			this.gridType = GridType.getType(subGrid);
		} else {
			this.gridType = null;
		}
	}

	@Override
	public boolean canExecute() {
		// Executable only with a known grid type and at least one created element.
		if (gridType != null && elementsToPlace != null
				&& !elementsToPlace.isEmpty()) {
			return true;
		}
		return false;

	}

	protected void doExecute(List<IMFOperation> undoOperations,
			List<IMFOperation> redoOperations, IMFRootElement rootElement,
			MFUpdater.MFUpdaterDebugInfo debugInfo) {

		// Same rule as MoveIntoGridContainerCommand: a CELL grid resolves its core cell once and
		// reuses it for every element, while a GRID grid gets a first free location per element,
		// with any operations that create it recorded in the same undo and redo lists.
		ILayoutLocation targetLocation = null;
		for (IMFElement elementToPlace : elementsToPlace) {
			if (GridType.CELL == gridType && targetLocation == null) {
				targetLocation = GridType.getCoreCell(subGrid);
			} else if (GridType.GRID == gridType) {
				targetLocation = GridSystemFixerHelper
						.getOrCreateFirstFreeLocation(null, null,
								gridContainer, undoOperations, redoOperations,
								rootElement);
			}

			Operations.addNode(elementToPlace, targetLocation, null, false,
					undoOperations, redoOperations, rootElement);
		}
	}
}
