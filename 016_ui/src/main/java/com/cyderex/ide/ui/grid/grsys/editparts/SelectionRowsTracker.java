/*
 * Tracks a mouse drag on a row selection handle of the grid root edit part, using GEF's
 * resize-tracker machinery. Each update rebuilds a SelectionRowsRequest whose location keeps the
 * handle's top x and takes the mouse y, so the request only moves vertically. The operation set is
 * the root edit part alone, kept only if it understands that request. performDrag does nothing, so
 * ending the drag runs no command here. Failures while creating or updating the request are logged
 * rather than thrown.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.List;

import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.tools.ResizeTracker;
import org.eclipse.gef.tools.ToolUtilities;
import org.eclipse.swt.graphics.Cursor;

final class SelectionRowsTracker extends ResizeTracker {

	private final GridRootEditPart gridRootEditPart;
	private final SelectionRowHandle rowHandle;

	SelectionRowsTracker(GridRootEditPart gridRootEditPart, SelectionRowHandle rowHandle) {
		// Passes 0 as the resize direction; createSourceRequest copies it into each request it
		// builds.
		super(gridRootEditPart, 0);
		this.rowHandle = rowHandle;
		Preconditions.checkNotNull(rowHandle);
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
	protected Cursor getDefaultCursor() {
		return Cursors.ARROW;
	}

	@Override
	protected List<?> createOperationSet() {
		List<?> list = Lists.newArrayList(getGridRootEditPart());
		ToolUtilities.filterEditPartsUnderstanding(list, getSourceRequest());
		return list;
	}

	@Override
	protected void performDrag() {
	}

	@Override
	protected void updateSourceRequest() {
		try {
			SelectionRowsRequest request = getSourceRequest();
			// The x is pinned to the handle's top edge and only the mouse y is used, so horizontal
			// mouse movement does not change the request.
			Point location = new Point(rowHandle.getBounds().getTop().x, getLocation().y);
			request.setConstrainedResize(false);
			request.setCenteredResize(false);
			request.setLocation(location);
			request.setEditParts(getOperationSet());
			// Extended data is cleared on every update so entries from an earlier mouse position
			// do not carry into this one.
			request.getExtendedData().clear();
			request.update();
		}
		catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
	}

	@Override
	protected SelectionRowsRequest getSourceRequest() {
		return (SelectionRowsRequest) super.getSourceRequest();
	}

	@Override
	protected SelectionRowsRequest createSourceRequest() {
		try {
			SelectionRowsRequest request = new SelectionRowsRequest(getGridRootEditPart(), rowHandle);
			request.setResizeDirection(getResizeDirection());
			return request;
		}
		catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			// On failure the tool gets a null request, and getSourceRequest then returns null as
			// well.
			return null;
		}
	}

	@Override
	protected boolean handleButtonDown(int button) {
		super.handleButtonDown(button);
		// Feedback is shown at once on press for button 1, or for any button when the handle's row
		// is not already selected; another button on a selected row leaves feedback alone. True is
		// always returned, so the press counts as handled.
		if (button == 1 || !gridRootEditPart.getRowsSelectionManager().isSelected(rowHandle.rowHandleData.index)) {
			updateSourceRequest();
			showSourceFeedback();
			showTargetFeedback();
		}
		return true;
	}

}
