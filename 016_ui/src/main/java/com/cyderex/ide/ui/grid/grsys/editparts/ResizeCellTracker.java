/*
 * Tracks the drag of one ResizeCellHandle and turns mouse movement into a ResizeCellsRequest for
 * the owning cell. A diagonal drag is reduced to its dominant axis, and the direction chosen
 * overrides the tracker's resize direction. Pressing or releasing CTRL switches the manager's
 * including mode and recomputes the request and feedback on the spot. On drop, the resulting
 * ResizeCommand runs only if it can execute, and after a confirmation when it would delete covered
 * elements.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.grsys.commands.ResizeCommand;

import java.util.List;

import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.SharedCursors;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.tools.ResizeTracker;
import org.eclipse.gef.tools.ToolUtilities;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Cursor;

final class ResizeCellTracker extends ResizeTracker {

	private final ResizeCellHandle resizeCellHandle;
	private final AbstractCellEditPart<?> fCellEditPart;
	private final int availableDirections;
	/**
	 * Final and set to false in the constructor, so getDragMoveDelta reduces every diagonal delta
	 * to one axis.
	 */
	private final boolean acceptSimultaneouslyDirections;
	/**
	 * Stays null until a diagonal delta picks an axis. After that it overrides the resize
	 * direction for the rest of this tracker's life.
	 */
	private Integer currentDirection;

	ResizeCellTracker(AbstractCellEditPart<?> cellEditPart,
			int availableDirections, ResizeCellHandle resizeCellHandle) {
		super((GraphicalEditPart) cellEditPart, availableDirections);
		this.resizeCellHandle = resizeCellHandle;
		Preconditions.checkNotNull(resizeCellHandle);
		this.availableDirections = availableDirections;
		fCellEditPart = cellEditPart;
		acceptSimultaneouslyDirections = false;
		setDisabledCursor(null);
	}

	@Override
	protected GridRootEditPart getTargetEditPart() {
		return (GridRootEditPart) super.getTargetEditPart();
	}

	@Override
	protected boolean handleKeyDown(KeyEvent e) {
		boolean handled = super.handleKeyDown(e);
		// CTRL switches the manager's including mode. The request is updated and drag handling
		// rerun only when setIncludingMode returns true, and any failure is logged rather than
		// ending the drag.
		if (e.keyCode == SWT.CONTROL) {
			try {
				if (ResizingCellManager.INSTANCE.setIncludingMode(true)) {
					getSourceRequest().update();
					handleDragInProgress();
				}
			} catch (Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(),
						WRUIPlugin.getDefault().getBundle());
			}
		}
		return handled;
	}

	@Override
	protected boolean handleKeyUp(KeyEvent e) {
		boolean handled = super.handleKeyUp(e);
		if (e.keyCode == SWT.CONTROL) {
			try {
				if (ResizingCellManager.INSTANCE.setIncludingMode(false)) {
					getSourceRequest().update();
					handleDragInProgress();
				}
			} catch (Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(),
						WRUIPlugin.getDefault().getBundle());
			}
		}
		return handled;
	}

	@Override
	protected Dimension getDragMoveDelta() {
		Dimension dim = super.getDragMoveDelta();
		if (!acceptSimultaneouslyDirections) {
			// Example with a SOUTH_EAST handle and delta (5, 12): the height is larger, so
			// currentDirection becomes SOUTH and the delta becomes (0, 12). Equal magnitudes take
			// the horizontal branch. The copy keeps the superclass's own dimension unchanged.
			if (dim.width != 0 && dim.height != 0) {
				dim = dim.getCopy();
				if (Math.abs(dim.height) > Math.abs(dim.width)) {
					currentDirection = availableDirections
							& (PositionConstants.NORTH | PositionConstants.SOUTH);
					dim.width = 0;
				} else {
					currentDirection = availableDirections
							& (PositionConstants.EAST | PositionConstants.WEST);
					dim.height = 0;
				}
				// When the handle has no bit on the chosen axis, for instance an EAST handle
				// dragged mostly vertically, currentDirection falls back to null and the handle's
				// own direction is used. That movement then produces no size change.
				if (currentDirection != null
						&& (currentDirection & (PositionConstants.EAST | PositionConstants.WEST |
								PositionConstants.SOUTH | PositionConstants.NORTH)) == 0) {
					currentDirection = null;
				}
			}
		}
		return dim;
	}

	@Override
	protected int getResizeDirection() {
		if (currentDirection != null) {
			return currentDirection;
		}
		return super.getResizeDirection();
	}

	@Override
	protected Cursor getDefaultCursor() {
		// The cursor is mirrored according to the target edit part's figure, which is cast to
		// GridRootEditPart.
		return SharedCursors.getDirectionalCursor(getResizeDirection(),
				getTargetEditPart().getFigure().isMirrored());
	}

	@Override
	protected List<?> createOperationSet() {
		// Only the handle's own cell is operated on. Filtering against the request removes it when
		// it does not understand the request, which leaves the set empty.
		List<?> list = Lists
				.newArrayList(new AbstractCellEditPart[] { fCellEditPart });
		ToolUtilities.filterEditPartsUnderstanding(list, getSourceRequest());
		return list;
	}

	@Override
	protected void updateSourceRequest() {
		try {
			ResizeCellsRequest request = getSourceRequest();
			Dimension delta = getDragMoveDelta();
			Point location = new Point(getLocation());
			Point moveDelta = new Point(0, 0);
			Dimension resizeDelta = new Dimension(0, 0);

			// determine new size (and move delta) depending on direction

			request.setConstrainedResize(false);
			request.setCenteredResize(false);

			// North and west drags move the origin by the delta and shrink the size by the same
			// amount, so the opposite edge stays put. For example, dragging a north edge up 10
			// gives moveDelta.y = -10 and resizeDelta.height = +10. South and east drags only
			// change the size.
			if ((getResizeDirection() & PositionConstants.NORTH) != 0) {
				moveDelta.y += delta.height;
				resizeDelta.height -= delta.height;
			}
			if ((getResizeDirection() & PositionConstants.SOUTH) != 0) {
				resizeDelta.height += delta.height;
			}
			if ((getResizeDirection() & PositionConstants.WEST) != 0) {
				moveDelta.x += delta.width;
				resizeDelta.width -= delta.width;
			}
			if ((getResizeDirection() & PositionConstants.EAST) != 0) {
				resizeDelta.width += delta.width;
			}
			request.setMoveDelta(moveDelta);
			request.setSizeDelta(resizeDelta);
			request.setLocation(location);
			request.setEditParts(getOperationSet());
			// Extended data from earlier updates is cleared before the request recomputes itself.
			request.getExtendedData().clear();
			request.update();
		} catch (Throwable exception) {
			Logs.logError(exception,
					exception.getLocalizedMessage(), WRUIPlugin.getDefault()
							.getBundle());
		}
	}

	@Override
	protected ResizeCellsRequest getSourceRequest() {
		return (ResizeCellsRequest) super.getSourceRequest();
	}

	@Override
	protected ResizeCellsRequest createSourceRequest() {
		try {
			// Any failure is logged, and null is returned in place of a request.
			ResizeCellsRequest request = new ResizeCellsRequest(fCellEditPart,
					resizeCellHandle, 10);
			request.setResizeDirection(getResizeDirection());
			return request;
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault()
					.getBundle());
		}
		return null;
	}

	@Override
	protected void performDrag() {
		try {
			Command curCommand = getCurrentCommand();
			// Nothing runs unless the current command is a ResizeCommand that can execute.
			if (!(curCommand instanceof ResizeCommand)
					|| !curCommand.canExecute()) {
				return;
			}
			ResizeCommand resizeCommand = (ResizeCommand) curCommand;
			// When cells would be removed, the dialog's default button is Yes (index 0), and any
			// other result, closing the dialog included, cancels.
			if (!resizeCommand.removingResizingCellInsetsSet.isEmpty()
					&& new MessageDialog(Workbenches.getActiveShell(),
							"Confirm Delete",
							null,
							"Covered elements will be deleted. Confirm ?",
							MessageDialog.WARNING, new String[] {
									IDialogConstants.YES_LABEL,
									IDialogConstants.NO_LABEL }, 0).open() != 0) {
				return;
			}
			executeCommand(curCommand);
		} finally {
			// The current command is cleared on every path, including cancel and exceptions.
			setCurrentCommand(null);
		}
	}

}
