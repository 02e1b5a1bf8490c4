/*
 * Places elements freshly created from a pool node into the target cell's model cell, used as the
 * grid container, by reusing MoveIntoGridContainerCommand's move logic on elements that have no
 * parent yet.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.model.IGridContainer;
import com.cyderex.ide.ui.grid.grsys.editparts.PlacingZone;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;

import java.util.Collection;
import java.util.Collections;

public final class PlaceNewElementIntoGridContainerCommand extends
		MoveIntoGridContainerCommand {

	private PlaceNewElementIntoGridContainerCommand(
			Collection<IMFElement> elements, IGridContainer gridContainer,
			GrSysViewPageConfiguration conf) {
		super(elements, gridContainer, conf);
	}

	public static final PlaceNewElementIntoGridContainerCommand get(
			Object poolNode, GridCell myTargetCell, PlacingZone placingZone,
			GrSysViewPageConfiguration conf) {
		Collection<IMFElement> newElements;
		// A failed pre-test yields an empty set, so the command is still built but canExecute
		// returns false.
		if (!PlaceNewElementCommand.preTest(poolNode, myTargetCell, placingZone)) {
			newElements = Collections.emptySet();
		} else {
			newElements = PlaceNewElementCommand.createNewElements(poolNode,
					myTargetCell.modelCell);
		}
		return new PlaceNewElementIntoGridContainerCommand(newElements,
				myTargetCell.modelCell, conf);
	}
}
