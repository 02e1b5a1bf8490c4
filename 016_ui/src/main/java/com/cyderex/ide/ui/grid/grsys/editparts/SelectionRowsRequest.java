/*
 * Carries one row-selection drag as a GEF resize request: it starts at the row of the handle that
 * was pressed and, after update, ends at the row under the pointer location. The grid root's row
 * height and column width are copied in at construction, and the viewer supplies the zoom and
 * scroll position used to map the pointer to a row.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;

import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.handles.AbstractHandle;
import org.eclipse.gef.requests.ChangeBoundsRequest;

/**
 * A special 'resize' request which provides 'endingRowIndex' information.
 * <p>
 * 
 */

final class SelectionRowsRequest extends ChangeBoundsRequest implements
		RequestConstants {

	private final MFScrollingGraphicalViewer viewer;

	private final SelectionRowHandle rowHandle;

	private final SelectionRowHandle.SelectionRowHandleData rowHandleData;

	/**
	 * Set only by update and 0 until update first runs.
	 */
	private int endingRowIndex;

	final int defaultColumnWidth;

	final int defaultRowHeight;

	SelectionRowsRequest(GridRootEditPart host,
			SelectionRowHandle rowHandle) {
		super(REQ_RESIZE);
		Preconditions.checkNotNull(host);

		this.viewer = host.getViewer();

		this.rowHandle = rowHandle;
		Preconditions.checkNotNull(rowHandle);
		this.rowHandleData = rowHandle.rowHandleData;

		this.defaultColumnWidth = host.columnWidth;

		this.defaultRowHeight = host.rowHeight;
	}

	public AbstractHandle getRequestHandle() {
		return rowHandle;
	}

	public int getStartingRowIndex() {
		return rowHandleData.index;
	}

	public int getEndingRowIndex() {
		return endingRowIndex;
	}

	private String asString;

	@Override
	public String toString() {
		// Built once and cached; the row handle data it reads is fixed at construction.
		if (asString == null) {
			asString = computeString();
			if (asString == null) {
				asString = super.toString();
			}
		}
		return asString;
	}

	private String computeString() {
		return new StringBuilder().append(
				SelectionRowsRequest.class.getSimpleName()).append(" ").append(
				rowHandleData).toString();
	}

	/**
	 * Updates the ending row index and the tool tip from the current
	 * location of this request.
	 */
	void update() {
		// Maps the pointer y to a row: subtract the zoomed 10-pixel indent, add the vertical
		// scroll offset and divide by the zoomed row height; at zoom 1, row height 20, y 75 and no
		// scroll, (75 - 10) / 20 = 3.25 gives row 3.
		double zoom = viewer.getZoomManager().getZoom();
		double viewLocY = viewer.getViewport().getViewLocation().y;
		double indent = 10.0 * zoom;
		double tot = (double) defaultRowHeight * zoom;
		double y = (double) getLocation().y - indent + viewLocY;
		endingRowIndex = (int) (y / tot);
		// Clamped to 0 through rowsCount - 1 so a pointer above or below the grid selects the
		// first or last row.
		endingRowIndex = Math.max(0, Math.min(rowHandleData.rowsCount - 1,
				endingRowIndex));

		toolTipText = rowHandle.updateToolTip();
	}

	private String toolTipText;

	public String getToolTipText() {
		return toolTipText;
	}
}
