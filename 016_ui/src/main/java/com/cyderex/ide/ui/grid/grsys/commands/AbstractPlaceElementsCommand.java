/*
 * Base class for commands that place elements into one grid cell. It keeps the cell wrapper, its
 * model cell and a required placing zone, and roots the command at that model cell's root element.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Preconditions;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.ui.grid.grsys.editparts.PlacingZone;

abstract class AbstractPlaceElementsCommand extends AbstractCommand {

	protected final ICell targetCell;

	protected final GridCell myTargetCell;

	protected final PlacingZone placingZone;

	public AbstractPlaceElementsCommand(GridCell myTargetCell,
			PlacingZone placingZone) {
		super(myTargetCell.modelCell.getRootElement(), false);

		this.myTargetCell = myTargetCell;
		this.targetCell = this.myTargetCell.modelCell;

		this.placingZone = placingZone;
		Preconditions.checkNotNull(this.placingZone);
	}
}
