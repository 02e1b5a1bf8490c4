/*
 * Drives the drag of a row handle as a vertical-only resize aimed at the grid root edit part. On
 * each mouse move, getDragMoveDelta drops the horizontal part and records the drag direction the
 * handle allows. updateSourceRequest then copies that delta into the row resize request created
 * for the handle. On release, performDrag runs the resulting command, asking the user first when a
 * row-removal command needs confirmation, and clears the current command in every case.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.grsys.commands.RemoveRowsCommand;

import java.util.List;

import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.SharedCursors;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.tools.ResizeTracker;
import org.eclipse.gef.tools.ToolUtilities;
import org.eclipse.swt.graphics.Cursor;

final class ResizeRowTracker extends ResizeTracker {

	private final GridRootEditPart gridRootEditPart;
	private final int availableDirections;
	/**
	 * Null means no allowed direction is recorded, so getResizeDirection falls back to the base
	 * direction.
	 */
	private Integer currentDirection;
	private final RowHandle rowHandle;

	ResizeRowTracker(GridRootEditPart gridRootEditPart, int availableDirections, RowHandle rowHandle) {
		// The base resize direction is 0; the real direction comes from the drag itself through
		// currentDirection.
		super(gridRootEditPart, 0);
		this.rowHandle = rowHandle;
		Preconditions.checkNotNull(this.rowHandle);
		this.availableDirections = availableDirections;
		this.gridRootEditPart = gridRootEditPart;
		setDisabledCursor(null);

	}

	protected GridRootEditPart getGridRootEditPart() {
		return gridRootEditPart;
	}

	@Override
	protected GridRootEditPart getTargetEditPart() {
		return getGridRootEditPart();
	}

	@Override
	protected Dimension getDragMoveDelta() {
		Dimension dim = super.getDragMoveDelta().getCopy();
		// Width is zeroed so rows are only ever resized vertically.
		dim.width = 0;

		if (dim.height > 0) {
			currentDirection = PositionConstants.SOUTH;
		} else if (dim.height < 0) {
			currentDirection = PositionConstants.NORTH;
		} else {
			currentDirection = PositionConstants.NONE;
		}
		// Masking with the handle's allowed directions turns a forbidden direction into NONE. For
		// example, a handle allowing only SOUTH that is dragged up gives NORTH & SOUTH, which is
		// NONE, so no direction is recorded.
		currentDirection &= availableDirections;

		if (currentDirection == PositionConstants.NONE) {
			currentDirection = null;
		}
		return dim;
	}

	@Override
	protected int getResizeDirection() {
		// Set by the last getDragMoveDelta call, so it follows the sign of the latest vertical
		// drag.
		if (currentDirection != null) {
			return currentDirection;
		}
		return super.getResizeDirection();
	}

	@Override
	protected Cursor getDefaultCursor() {
		// The cursor arrow follows the current drag direction and respects a mirrored figure.
		return SharedCursors.getDirectionalCursor(getResizeDirection(), getTargetEditPart().getFigure().isMirrored());
	}

	@Override
	protected List<?> createOperationSet() {
		// Only the grid root is operated on, and it is filtered out if it does not understand the
		// source request.
		List<?> list = Lists.newArrayList(getGridRootEditPart());
		ToolUtilities.filterEditPartsUnderstanding(list, getSourceRequest());
		return list;
	}

	protected void updateSourceRequest() {
		try {

			final ResizeRowRequest request = getSourceRequest();
			// Called before getResizeDirection is read so that currentDirection matches this
			// delta.
			final Dimension d = getDragMoveDelta();
			final Point location = new Point(getLocation());
			final Point moveDelta = new Point(0, 0);
			final Dimension resizeDelta = new Dimension(0, 0);

			request.setConstrainedResize(false);
			request.setCenteredResize(false);

			// A north drag moves the top edge and resizes by the opposite amount: dragging up 30
			// gives d.height -30, moveDelta.y -30 and a height delta of +30.
			if ((getResizeDirection() & PositionConstants.NORTH) != 0) {
				moveDelta.y += d.height;
				resizeDelta.height -= d.height;
			}
			if ((getResizeDirection() & PositionConstants.SOUTH) != 0) {
				resizeDelta.height += d.height;
			}
			// Width is 0 here, so the west and east cases leave both deltas unchanged.
			if ((getResizeDirection() & PositionConstants.WEST) != 0) {
				moveDelta.x += d.width;
				resizeDelta.width -= d.width;
			}
			if ((getResizeDirection() & PositionConstants.EAST) != 0) {
				resizeDelta.width += d.width;
			}
			request.setResizeDirection(getResizeDirection());
			request.setMoveDelta(moveDelta);
			request.setSizeDelta(resizeDelta);
			request.setLocation(location);
			request.setEditParts(getOperationSet());
			request.getExtendedData().clear();
			request.update();

		} catch (Throwable exception) {
			// Failures are logged, and the request keeps whatever values were already set on it.
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
	}

	@Override
	protected ResizeRowRequest getSourceRequest() {
		return (ResizeRowRequest) super.getSourceRequest();
	}

	@Override
	protected ResizeRowRequest createSourceRequest() {
		try {
			// The request carries this tracker's handle so the resulting command can tell which
			// row boundary is being dragged.
			final ResizeRowRequest request = new ResizeRowRequest(getGridRootEditPart(), rowHandle, 10);
			request.setResizeDirection(getResizeDirection());
			return request;
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			// A null request is returned when creation fails.
			return null;
		}
	}

	@Override
	protected void performDrag() {
		try {
			Command curCommand = getCurrentCommand();
			if (curCommand == null || !curCommand.canExecute())
				return;

			if (curCommand instanceof RemoveRowsCommand) {
				RemoveRowsCommand removeRowsCommand = (RemoveRowsCommand) curCommand;
				// A removal that needs confirmation runs only when the question is answered
				// positively.
				if (removeRowsCommand.requiredConfirmation() && !RemoveRowsCommand.openQuestion()) {
					return;
				}
			}
			executeCommand(curCommand);
		} finally {
			// Cleared even when the command was cancelled or not executable, so a finished drag
			// cannot run it again.
			setCurrentCommand(null);
		}
	}

}
