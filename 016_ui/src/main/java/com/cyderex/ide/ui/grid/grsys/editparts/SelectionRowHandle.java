/*
 * Defines handles placed beside each grid row, one on the left and one on the right, which are
 * painted only in debug mode and otherwise act as hit areas; dragging one starts a
 * SelectionRowsTracker that selects rows. Each handle carries a SelectionRowHandleData (row,
 * index, row count, side) that the locator uses to place it and that a SelectionRowsRequest reads
 * its starting row and row count from. RowWithSelectionHandleLocator stacks the handles by row
 * index times the default row height, centres each in its row, and aligns left handles with the
 * left edge of the widened grid figure and right handles with its right edge. The two command
 * helpers build row insert and remove commands from the current RowsSelectionManager range.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.ide.core.grid.Grid;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.ui.grid.grsys.commands.InsertRowsCommand;
import com.cyderex.ide.ui.grid.grsys.commands.RemoveRowsCommand;
import com.cyderex.ide.ui.grid.grsys.views.RowsSelectionManager;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.handles.AbstractHandle;

/**
 * Allows the user to select rows by dragging, then fires a change bounds
 * request.
 * <p>
 * 
 */

public final class SelectionRowHandle extends AbstractHandle {

	private static final class RowWithSelectionHandleLocator extends
			AbstractCellLocatorByGridRootEditPart<SelectionRowHandle> {

		private final MFScrollingGraphicalViewer viewer;

		private final Viewport viewport;

		public RowWithSelectionHandleLocator(GridRootEditPart referenceEditPart) {
			super(referenceEditPart);
			viewer = referenceEditPart.getViewer();
			viewport = viewer.getViewport();
		}

		@Override
		void relocateHandle(SelectionRowHandle rowHandle) {
			Rectangle handleBounds = new PrecisionRectangle(viewport.getBounds()
					.getCopy().getResized(-1, -1));
			viewport.translateToAbsolute(handleBounds);
			rowHandle.translateToRelative(handleBounds);

			// Grid figure bounds less one pixel, moved 10 left and grown 20 wider, so the handle
			// area reaches 10 unzoomed pixels past each side of the grid.
			Rectangle ref1 = new PrecisionRectangle(referenceFigure.getBounds()
					.getCopy().getResized(-1, -1));
			// widen by 10 on each side
			ref1.translate(new Point(-10, 0));
			ref1.resize(new Dimension(20, 0));
			referenceFigure.translateToAbsolute(ref1);
			rowHandle.translateToRelative(ref1);

			Rectangle handleBounds2 = new Rectangle(ref1.x, ref1.y, ref1.width,
					ref1.height);

			// Top of this row in unzoomed units, the row index times defaultRowHeight; index 3
			// with row height 20 gives 60, which translateToAbsolute then scales by the zoom.
			Rectangle ref = new Rectangle(0, 0, 10, 0);
			ref.height = defaultRowHeight * rowHandle.rowHandleData.index;
			referenceFigure.translateToAbsolute(ref);
			rowHandle.translateToRelative(ref);

			// Left handles move one pixel right, and both sides grow by one pixel to undo the
			// earlier -1 resize.
			if (rowHandle.rowHandleData.leftFlag) {
				handleBounds2.x++;
			}
			handleBounds2.resize(1, 1);

			// The preferred size is unzoomed, so it is copied before scaling, leaving the handle's
			// own preferred size as set in the constructor.
			Dimension d = rowHandle.getPreferredSize();
			d = d.getCopy();
			double zoom = viewer.getZoomManager().getZoom();
			// Centres the handle in its row using half the zoomed slack between row height and
			// handle height; row height 20 and handle height 15 at zoom 1 add 2 pixels.
			handleBounds2.y += (int) Math.floor((defaultRowHeight - d.height)
					* zoom) / 2;

			d.width = (int) Math.floor(d.width * zoom);
			d.height = (int) Math.floor(d.height * zoom);

			handleBounds2.y += ref.height;

			// Right handles are right-aligned: x moves by the smaller of the widened grid width
			// and ref1.width plus the zoomed 10 pixels of ref, less the zoomed handle width.
			if (!rowHandle.rowHandleData.leftFlag) {
				handleBounds2.x += Math.min(handleBounds2.width, ref1.width
						+ ref.width)
						- d.width;
			}

			handleBounds2.setSize(d);

			rowHandle.setBounds(handleBounds2);
		}
	}

	/**
	 * Identifies one handle by row, index, total row count and side.
	 */
	static final class SelectionRowHandleData {
		final IRow row;
		final int index;
		/**
		 * Row count when the handle was created, used to clamp the ending row index of a drag.
		 */
		final int rowsCount;
		/**
		 * True for the handle to the left of the row, false for the one to the right.
		 */
		final boolean leftFlag;
		private String asString;
		private final int fHashCode;

		private SelectionRowHandleData(IRow row, int index, int rowsCount,
				boolean leftFlag) {
			super();
			this.row = row;
			Preconditions.checkNotNull(row);
			this.index = index;
			this.rowsCount = rowsCount;
			Preconditions.checkArgument(index >= 0, "Invalid index");
			this.leftFlag = leftFlag;
			// The hash depends only on index and side, so index 3 gives 10003 on the left and
			// 20003 on the right; equal objects share both, so this agrees with equals.
			this.fHashCode = index + (leftFlag ? 10000 : 20000);
		}

		@Override
		public int hashCode() {
			return fHashCode;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof SelectionRowHandleData)) {
				return false;
			}
			final SelectionRowHandleData other = (SelectionRowHandleData) obj;
			// Rows are compared by identity, not by equals.
			if (row != other.row) {
				return false;
			}
			if (index != other.index) {
				return false;
			}
			if (rowsCount != other.rowsCount) {
				return false;
			}
			if (leftFlag != other.leftFlag) {
				return false;
			}
			return true;
		}

		private String computeAsString() {
			return new StringBuilder()
					.append(SelectionRowHandleData.class.getSimpleName())
					.append(" {").append(index).append("/").append(rowsCount)
					.append(" ").append(leftFlag ? "left" : "right").append("}")
					.toString();
		}

		@Override
		public String toString() {
			// Built once and cached; the fields it reads never change after construction.
			if (asString == null) {
				asString = computeAsString();
			}
			if (asString == null) {
				asString = super.toString();
			}
			return asString;
		}
	}

	final SelectionRowHandleData rowHandleData;

	SelectionRowHandle(GridRootEditPart root, IRow row, int index,
			int rowsCount, boolean leftFlag) {
		super();
		// The grid root is the owner, so getOwner, the locator and the drag tracker all work
		// against the root rather than a row edit part.
		setOwner(root);
		setLocator(new RowWithSelectionHandleLocator(root));
		setCursor(Cursors.ARROW);
		rowHandleData = new SelectionRowHandleData(row, index, rowsCount,
				leftFlag);
		// Unzoomed size, 9 pixels wide and 5 shorter than a row; the locator scales it by zoom and
		// centres it vertically.
		setPreferredSize(new Dimension(9, root.rowHeight - 5));
		setOpaque(false);
		setBorder(null);
		setLayoutManager(new XYLayout());
		toolTipText = "Drag to select rows.";
		setToolTip(GridItemEditPart.createLabelToolTipFigure(toolTipText));
	}

	private final String toolTipText;

	public String updateToolTip() {
		return null;
	}

	@Override
	public GridRootEditPart getOwner() {
		return (GridRootEditPart) super.getOwner();
	}

	/**
	 * Dragging is handled by a SelectionRowsTracker bound to the grid root and this handle.
	 */
	@Override
	protected DragTracker createDragTracker() {
		return new SelectionRowsTracker(getOwner(), this);
	}

	@Override
	public void paintFigure(Graphics graphics) {
		// The handle is drawn only when RowsSelectionManager.DEBUG is set; otherwise it stays an
		// unpainted hit area.
		if (!RowsSelectionManager.DEBUG) {
			return;
		}
		Rectangle ref = getBounds().getCopy();

		Point loc = ref.getTopLeft().getCopy();
		// Translating to the top-left lets the outline be drawn at 0,0; the reverse translate at
		// the end restores the origin.
		graphics.translate(loc);

		// Shrinking by one pixel keeps the outline inside the bounds; right handles lose one more
		// pixel.
		ref.width--;
		ref.height--;
		ref.x = 0;
		ref.y = 0;

		if (!rowHandleData.leftFlag) {
			ref.width--;
		}
		graphics.setBackgroundColor(ColorConstants.red);
		graphics.setForegroundColor(graphics.getBackgroundColor());
		graphics.drawRectangle(ref);

		graphics.translate(loc.negate());
	}

	public RemoveRowsCommand getRemoveRowsCommand() {
		final GridRootEditPart gridRoot = getOwner();
		final RowsSelectionManager selectionManager = gridRoot
				.getRowsSelectionManager();
		final Grid gridModel = (Grid) gridRoot.getGridHelper().getGridItem(
				gridRoot.getGrid());
		// The third argument is one past the last selected index, so a selection ending at row 4
		// passes 5.
		return new RemoveRowsCommand(gridModel,
				selectionManager.getSelectedRows(), selectionManager
						.getEndingRowIndex() + 1);
	}

	public AbstractMFCommand getInsertRowsCommand(boolean above) {
		final GridRootEditPart gridRoot = getOwner();
		final RowsSelectionManager selectionManager = gridRoot
				.getRowsSelectionManager();
		final Grid gridModel = (Grid) gridRoot.getGridHelper().getGridItem(
				gridRoot.getGrid());
		// Inserts one row; for a selection of rows 2 to 4, above passes 1 and below passes 4.
		return new InsertRowsCommand(gridModel, 1, above ? selectionManager
				.getStartingRowIndex() - 1 : selectionManager
				.getEndingRowIndex());
	}

}
