/*
 * Draws a small bar at a row boundary beside the grid and lets the user drag it to add or remove
 * rows. Each handle keeps its row, boundary index, before/after choice and left/right choice in a
 * RowHandleData, which also decides which drag directions are allowed. The nested locator places
 * the handle using the grid root's reference figure, scaled by zoom. Dragging the handle creates a
 * ResizeRowTracker that carries those allowed directions.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.ide.model.IRow;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.handles.AbstractHandle;
import org.eclipse.swt.graphics.Color;

public final class RowHandle extends AbstractHandle {
	
	private static final class RowHandleLocator extends AbstractCellLocatorByGridRootEditPart<RowHandle> {
		
		private final MFScrollingGraphicalViewer viewer;
		private final Viewport viewport;

		public RowHandleLocator(final GridRootEditPart gridRootEditPart) {
			super(gridRootEditPart);
			viewer = gridRootEditPart.getViewer();
			viewport = viewer.getViewport();
		}


		@Override
		void relocateHandle(RowHandle handle) {
			final Rectangle viewportBounds = 
					new PrecisionRectangle(viewport.getBounds().getCopy()
							.getResized(-1, -1));
			viewport.translateToAbsolute(viewportBounds);
			handle.translateToRelative(viewportBounds);
			
			// relative to reference figure
			final Rectangle referenceFigureBounds = 
					new PrecisionRectangle(referenceFigure.getBounds().getCopy()
							.getResized(-1, -1));
			// Shrunk by one pixel, then shifted 10 left and widened by 20, the bounds reach 10
			// pixels past both sides of the reference figure.
			referenceFigureBounds.translate(new Point(-10, 0));
			referenceFigureBounds.resize(new Dimension(20, 0));
			// Translating to absolute and back into the handle's coordinates applies the viewer's
			// zoom and scrolling.
			referenceFigure.translateToAbsolute(referenceFigureBounds);
			handle.translateToRelative(referenceFigureBounds);

			final Rectangle targetBounds = new Rectangle(referenceFigureBounds.x, referenceFigureBounds.y, referenceFigureBounds.width, referenceFigureBounds.height);
			if (handle.rowHandleData.leftFlag) {
				// Left handles sit one pixel to the right of the widened left edge.
				targetBounds.x++;
			}
			targetBounds.resize(1, 1);
			
			final Rectangle tempRect = new Rectangle(0, 0, 10, 0);
			// The offset is counted in unzoomed row heights. With a default row height of 20 and
			// index 2, the offset is 40, the top of the row, or 60, its bottom, when beforeFlag is
			// false.
			tempRect.height = (defaultRowHeight * handle.rowHandleData.index);
			if (!handle.rowHandleData.beforeFlag) {
				tempRect.height += defaultRowHeight;
			}
			referenceFigure.translateToAbsolute(tempRect);
			handle.translateToRelative(tempRect);
			
			final Dimension targetSize = handle.getPreferredSize().getCopy();
			final double zoom = viewer.getZoomManager().getZoom();
			// Only the width is scaled by zoom; the height keeps its preferred value.
			targetSize.width = (int) Math.floor(targetSize.width * zoom);
						
			// Centres the handle on the boundary line by subtracting half its height; with height
			// 12 it starts 6 pixels above the line.
			targetBounds.y += tempRect.height - targetSize.height / 2;
			if (!handle.rowHandleData.leftFlag) {
				// Right handles are shifted so their right edge meets the smaller of the widened
				// bounds' width and the figure width plus the translated 10-pixel offset.
				targetBounds.x += 
						Math.min(targetBounds.width, referenceFigureBounds.width + tempRect.width) - targetSize.width;
			}			
			targetBounds.setSize(targetSize);
					
			handle.setBounds(
					targetBounds);
		}
	}

	private static final Color COLOR_1 = new Color(null, 240, 240, 240);
	private static final Color COLOR_2 = new Color(null, 180, 180, 180);
	private static final Color COLOR_3 = new Color(null, 105, 105, 105);
	
	/**
	 * 9 by 12 pixels before zoom.
	 */
	private static final Dimension PREFERRED_SIZE = new Dimension(9, 12);

	final RowHandleData rowHandleData;

	private final String toolTipText;
	
	RowHandle(final GridRootEditPart gridRootEditPart, IRow row, int index, boolean beforeFlag, boolean leftFlag) {
		setOwner(gridRootEditPart);
		setLocator(new RowHandleLocator(gridRootEditPart));
		setCursor(Cursors.SIZENS);		
		// Fails on a null row or a negative index, before any of the handle's data is used.
		rowHandleData = new RowHandleData(row, index, beforeFlag, leftFlag);
		setPreferredSize(PREFERRED_SIZE.getCopy());
		setOpaque(false);
		setBorder(null);
		setLayoutManager(new XYLayout());
		toolTipText = "Drag for adding or removing rows.";
		setToolTip(GridItemEditPart.createLabelToolTipFigure(toolTipText));		
	}

	public String updateToolTip() {
		return null;
	}

	@Override
	public GridRootEditPart getOwner() {
		return (GridRootEditPart) super.getOwner();
	}
	
	@Override
	protected DragTracker createDragTracker() {
		// The tracker gets the directions decided by RowHandleData, so the top boundary of the
		// first row can only be dragged down.
		return new ResizeRowTracker(getOwner(), rowHandleData.availableDirections, this);
	}

	public void paintFigure(final Graphics g) {
		final Rectangle r = getBounds().getCopy();
		final Point loc = r.getTopLeft().getCopy();
		// Drawing uses handle-local coordinates from here until the translation is undone at the
		// end.
		g.translate(loc);
		g.setBackgroundColor(COLOR_1);
		g.setForegroundColor(COLOR_2);

		if ("".equals("")) {
			r.width--;
			r.x = 0;
			// Draws a bar 3 pixels high, centred vertically: with height 12 it starts at y 4. Its
			// width shrinks by one pixel, or two for right handles, so a width of 9 becomes 8 or
			// 7.
			r.y = (r.height - 3) / 2;
			r.height = 3;
			if (!rowHandleData.leftFlag) {
				r.width--;
			}
			g.setBackgroundColor(ColorConstants.white);
			g.fillRectangle(r);
		
		} else {

			final PointList innnertPoints = new PointList();
			innnertPoints.addPoint(0, 0);
			innnertPoints.addPoint(4, 0);
			innnertPoints.addPoint(7, 3);
			innnertPoints.addPoint(3, 7);
			innnertPoints.addPoint(0, 7);
	
			final PointList outerPoints = new PointList();
			outerPoints.addPoint(0, 0);
			outerPoints.addPoint(3, 0);
			final Point topRightCorner = new Point(6, 3);
			outerPoints.addPoint(topRightCorner);
			final Point bottomCorner = new Point(3, 6);
			outerPoints.addPoint(bottomCorner);
			final Point bottomLeftCorner = new Point(0, 6);
			outerPoints.addPoint(bottomLeftCorner);
	
			final PointList decoratorPoints = new PointList();
			decoratorPoints.addPoint(topRightCorner);
			decoratorPoints.addPoint(bottomCorner);
			decoratorPoints.addPoint(
					bottomLeftCorner.getCopy().translate(2, 0));
	
			if (!rowHandleData.leftFlag) {
				flipHorizontally(innnertPoints);
				flipHorizontally(outerPoints);
				flipHorizontally(decoratorPoints);
			}
	
			g.fillPolygon(innnertPoints);
			g.drawPolygon(outerPoints);
	
			g.setForegroundColor(COLOR_3);
			g.drawPolyline(decoratorPoints);
		}

		g.translate(loc.negate());
	}

	private static void flipHorizontally(final PointList points) {
		final int w = PREFERRED_SIZE.width;
		final int[] coords = points.toIntArray();
		points.removeAllPoints();
		for (int i = 0; i < coords.length; i += 2) {
			// Mirrors x within the preferred width, so x becomes 8 minus x: 0 maps to 8 and 7 maps
			// to 1. Even indices hold x and odd indices hold y.
			coords[i] = (w - coords[i] - 1);
		}
		points.addAll(new PointList(coords));
	}

	static final class RowHandleData {

		final IRow row;
		final int index;
		final boolean beforeFlag;
		final boolean leftFlag;
		final int availableDirections;

		private String asString;

		private final int fHashCode;

		private RowHandleData(IRow row, int index, boolean beforeFlag, boolean leftFlag) {
			super();

			this.row = row;
			Preconditions.checkNotNull(this.row);

			this.index = index;
			Preconditions.checkArgument(this.index >= 0, "Invalid index");

			this.beforeFlag = beforeFlag;
			this.leftFlag = leftFlag;
			// Combines the index with both flags: index 3, before, right gives 3 + 1000 + 20000 =
			// 21003. The row is left out, which stays consistent with equals.
			fHashCode = index + (beforeFlag ? 1000 : 2000) + (leftFlag ? 10000 : 20000);

			// The boundary above the first row allows only downward drags; NONE adds no bits to
			// the other set.
			if ((index <= 0) && beforeFlag) {
				availableDirections = PositionConstants.SOUTH;
			} else {
				availableDirections = PositionConstants.NORTH | PositionConstants.SOUTH | PositionConstants.NONE;
			}
		}

		@Override
		public int hashCode() {
			return this.fHashCode;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof RowHandleData)) {
				return false;
			}
			RowHandleData other = (RowHandleData) obj;
			// Rows are compared by identity. availableDirections is derived from the other fields,
			// so it is not compared.
			if (row != other.row)
				return false;
			if (index != other.index)
				return false;
			if (beforeFlag != other.beforeFlag)
				return false;
			if (leftFlag != other.leftFlag)
				return false;
			return true;
		}

		private String computeAsString() {
			// Produces, for example, "RowHandleData {after 2 right}".
			return new StringBuilder()
					.append(RowHandleData.class.getSimpleName())
					.append(" {")
					.append(beforeFlag ? "before " : "after ")
					.append(index).append(" ").append(leftFlag ? "left" : "right")
					.append("}")
					.toString();
		}

		@Override
		public String toString() {
			if (asString == null) {
				asString = computeAsString();
			}
			if (asString == null) {
				asString = super.toString();
			}
			return asString;
		}
	}
}
