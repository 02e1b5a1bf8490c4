/*
 * Draws the selection border of a grid cell as separate handles: straight strips along each side
 * and quarter-circle arcs at each corner. The constructor hands the owning edit part, a
 * PositionConstants location and an optional corner size to a SelectionLocator, which reads the
 * cell figure's graph padding once. On each relocation the locator shrinks the owner figure's
 * bounds by that padding, cuts out either a strip WIDTH thick or a corner-sized box, and converts
 * it into the handle's coordinates. paint then fills a side strip or draws an arc, choosing the
 * quadrant from the same position value, and createDragTracker returns null, so these handles
 * supply no drag behaviour.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.editpolicies.MFMoveHandle;
import com.cyderex.ide.ui.grid.grsys.views.DevelTestHelper;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.handles.AbstractHandle;

/**
 * Draws one side or one corner of the selection border of a
 * {@link SelectableGraphicalEditPart} cell.
 */

final class SelectionHandle extends AbstractHandle {
	/**
	 * Thickness in pixels of a side strip; corner arcs are stroked at twice this width.
	 */
	private static final int WIDTH = 2;

	public SelectionHandle(SelectableGraphicalEditPart editPart, int location,
			Dimension corner) {
		// The owner is set before the locator is built, and the null check on getOwner makes a
		// null edit part fail here rather than later during painting.
		setOwner(editPart);
		Preconditions.checkNotNull(getOwner());
		setLocator(new SelectionLocator(editPart, location, corner));
	}

	/**
	 * The cast relies on the constructor installing a SelectionLocator.
	 */
	@Override
	public SelectionLocator getLocator() {
		return (SelectionLocator) super.getLocator();
	}

	@Override
	protected DragTracker createDragTracker() {
		return null;
	}

	@Override
	public SelectableGraphicalEditPart getOwner() {
		return (SelectableGraphicalEditPart) super.getOwner();
	}

	@Override
	public void paint(Graphics graphics) {
		// Pushing the state lets the clipping, colours and line width set below be undone in the
		// finally block, so figures painted later on the same Graphics are unaffected.
		graphics.pushState();
		try {
			MFMoveHandle.clipGraphics(graphics, getOwner(), this);
			Rectangle handleRect = getBounds().getCopy();
			int position = getLocator().position;
			graphics
					.setForegroundColor(DevelTestHelper.getColor(getLocator().position));
			graphics.setForegroundColor(ColorConstants.black);
			graphics.setBackgroundColor(graphics.getForegroundColor());
			// Arc angles run counterclockwise from the positive x axis, so NORTH_EAST starts at 0
			// and sweeps 90 degrees over the top-right quarter of the ellipse inscribed in the
			// corner-sized box; its two ends sit at the box's right midpoint and top midpoint,
			// where the shortened side strips begin.
			if (position == PositionConstants.NORTH_EAST) {
				graphics.setLineWidth(WIDTH * 2);
				graphics.drawArc(handleRect, 0, 90);

			} else if (position == PositionConstants.NORTH_WEST) {
				graphics.setLineWidth(WIDTH * 2);
				graphics.drawArc(handleRect, 90, 90);

			} else if (position == PositionConstants.SOUTH_EAST) {
				graphics.setLineWidth(WIDTH * 2);
				graphics.drawArc(handleRect, -90, 90);
			} else if (position == PositionConstants.SOUTH_WEST) {
				graphics.setLineWidth(WIDTH * 2);
				graphics.drawArc(handleRect, 180, 90);
			} else {
				graphics.setLineWidth(WIDTH);
				graphics.fillRectangle(handleRect);
			}
		} finally {
			graphics.restoreState();
			graphics.popState();
		}

	}

	/**
	 * Positions one SelectionHandle inside the owner figure's padded bounds from a
	 * PositionConstants value and an optional corner size given in the owner figure's unzoomed
	 * coordinates.
	 */
	private static final class SelectionLocator extends
			AbstractCellLocator<SelectionHandle> {
		private final int position;
		private final Dimension fCorner;
		/**
		 * Inset of the cell's drawn area from its figure bounds, read once at construction: for a
		 * content edit part from its parent's figure, for a cell edit part from its own figure.
		 */
		private final int graphPadding;

		public SelectionLocator(GraphicalEditPart referenceEditPart,
				int position, Dimension corner) {
			super(referenceEditPart);
			if (referenceEditPart instanceof AbstractCellContentEditPart) {
				IFigure parentFigure = ((AbstractCellContentEditPart) referenceEditPart)
						.getParent().getFigure();
				graphPadding = ((AbstractCellEditPart.ICellFigure) parentFigure)
						.getGraphPadding();
			} else if (referenceEditPart instanceof AbstractCellEditPart) {
				IFigure figure = referenceEditPart.getFigure();
				graphPadding = ((AbstractCellEditPart.ICellFigure) figure)
						.getGraphPadding();
			} else {
				// Any other edit part type has no cell figure to read padding from, so
				// construction fails.
				throw new IllegalStateException();
			}

			this.position = position;
			fCorner = corner;
			// The position must contain at least one compass bit; corners pass because they
			// combine two, for example NORTH_EAST is NORTH | EAST.
			Preconditions.checkArgument((position & (PositionConstants.EAST
					| PositionConstants.SOUTH | PositionConstants.WEST | PositionConstants.NORTH)) != 0);
		}

		private final Rectangle getReferenceBox() {
			// The bounds are copied before shrinking so the figure's own bounds object is left
			// unchanged.
			Rectangle ref = referenceFigure.getBounds().getCopy();
			ref = ref.shrink(graphPadding, graphPadding).getCopy();
			return ref;
		}

		@Override
		void relocateHandle(SelectionHandle selectionHandle) {
			// Starts from the padded box minus one pixel in width and height so the east and south
			// strips fall on the last pixels inside the box, then converts to absolute coordinates
			// so zoom and scrolling apply.
			Rectangle handleBounds = new PrecisionRectangle(getReferenceBox()
					.getResized(-1, -1));
			referenceFigure.translateToAbsolute(handleBounds);
			Dimension corner = null;
			// The corner size is converted the same way so it matches the zoomed bounds; a null
			// corner means sides span the whole edge and corner positions are rejected below.
			if (fCorner != null) {
				corner = fCorner.getCopy();
				referenceFigure.translateToAbsolute(corner);
			}
			if (position == PositionConstants.NORTH) {
				handleBounds.height = WIDTH;
				if (corner != null) {
					// With a corner, the strip is shortened by corner width minus 1 and shifted by
					// half the corner width, so it runs between the corner arcs: width 100 and
					// corner width 10 give a strip from x+5 to x+96.
					handleBounds.width -= corner.width - 1;
					handleBounds.x += corner.width / 2;
				}
			} else if (position == PositionConstants.SOUTH) {
				// The offset uses the full height, so the strip is moved to the bottom edge before
				// its height is reduced to WIDTH.
				handleBounds.y += handleBounds.height - WIDTH;
				handleBounds.height = WIDTH;
				if (corner != null) {
					handleBounds.width -= corner.width - 1;
					handleBounds.x += corner.width / 2;
				}
			} else if (position == PositionConstants.WEST) {
				handleBounds.width = WIDTH;
				if (corner != null) {
					handleBounds.height -= corner.height - 1;
					handleBounds.y += corner.height / 2;
				}
			} else if (position == PositionConstants.EAST) {
				// As for SOUTH, the x offset must be taken from the full width before the width
				// becomes WIDTH.
				handleBounds.x += handleBounds.width - WIDTH;
				handleBounds.width = WIDTH;
				if (corner != null) {
					handleBounds.height -= corner.height - 1;
					handleBounds.y += corner.height / 2;
				}
			} else {
				// Every remaining position is handled as a corner and needs a corner size: the box
				// is moved to that corner and sized to it, so SOUTH_EAST in a 100x50 box with a
				// 10x10 corner lands at x+90, y+40.
				Preconditions.checkNotNull(corner);
				if (position == PositionConstants.NORTH_WEST) {
					// do nothing
				} else if (position == PositionConstants.NORTH_EAST) {
					handleBounds.x += handleBounds.width - corner.width;
				} else if (position == PositionConstants.SOUTH_EAST) {
					handleBounds.x += handleBounds.width - corner.width;
					handleBounds.y += handleBounds.height - corner.height;
				} else if (position == PositionConstants.SOUTH_WEST) {
					handleBounds.y += handleBounds.height - corner.height;
				}
				handleBounds.width = corner.width;
				handleBounds.height = corner.height;
			}
			// Converts from absolute coordinates back into the handle's own coordinate space
			// before applying the bounds.
			selectionHandle.translateToRelative(handleBounds);
			selectionHandle.setBounds(handleBounds);
		}
	}

}
