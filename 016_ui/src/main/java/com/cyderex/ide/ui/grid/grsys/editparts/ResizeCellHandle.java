/*
 * Draws and places one resize handle on a grid cell and hands its drags to
 * ResizingCellManager.INSTANCE, which builds the tracker. A nested locator centres the handle on
 * the middle of a side or on a corner of the cell figure. Side handles are bars, and corner
 * handles are drawn as strips along the edges that meet at the corner. The tooltip text and the
 * painting both read the manager's including mode. When a handle allows joining, the manager can
 * resize adjacent elements along with the cell.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.handles.AbstractHandle;

public final class ResizeCellHandle extends AbstractHandle {
	private static final int DEFAULT_HANDLE_SIZE = 10;

	/**
	 * Long and short sides of the bar-shaped handle; the constructor picks which one becomes the
	 * width from the direction's east/west bits.
	 */
	private static final int DEFAULT_HANDLE_JOINER_HEIGHT = 30;

	private static final int DEFAULT_HANDLE_JOINER_WIDTH = 8;

	/**
	 * The four plain side directions; contains() on this list decides whether a handle can offer
	 * joining and whether it is painted as a bar.
	 */
	final static List<Integer> NO_CORNER_POSITIONS;

	/**
	 * The four diagonal directions; these share the generic "Resize" tooltip and are painted as
	 * edge strips.
	 */
	final static List<Integer> CORNER_POSITIONS;

	static {
		List<Integer> list;
		list = Lists.newArrayList();
		list.add(PositionConstants.NORTH);
		list.add(PositionConstants.SOUTH);
		list.add(PositionConstants.EAST);
		list.add(PositionConstants.WEST);
		NO_CORNER_POSITIONS = Collections.unmodifiableList(list);
		list = Lists.newArrayList();
		list.add(PositionConstants.NORTH_WEST);
		list.add(PositionConstants.NORTH_EAST);
		list.add(PositionConstants.SOUTH_WEST);
		list.add(PositionConstants.SOUTH_EAST);
		CORNER_POSITIONS = Collections.unmodifiableList(list);
	}

	private final int cursorDirection;
	/**
	 * Whether this handle may include adjacent elements while the manager is in including mode;
	 * only side handles use it.
	 */
	private final boolean supportJoiningState;

	/**
	 * The last text computed by updateToolTip; it does not follow later mode changes on its own.
	 */
	private String toolTipText;

	/**
	 * Centres the handle on a point given as a fraction of the cell's bounds: 0 at the west or
	 * north edge, 1 at the east or south edge, and .5 in the middle.
	 */
	private static final class RelativeCellHandleLocator extends
			AbstractCellLocator<ResizeCellHandle> {

		private final double relativeX;
		private final double relativeY;

		public RelativeCellHandleLocator(
				AbstractCellEditPart<?> cellEditPart, int direction) {
			super(cellEditPart);
			// Only the north/south bits decide relativeY, so a direction with neither bit, or with
			// both, lands halfway down.
			switch (direction & (PositionConstants.NORTH | PositionConstants.SOUTH)) {
			case PositionConstants.NORTH:
				relativeY = 0;
				break;
			case PositionConstants.SOUTH:
				relativeY = 1;
				break;
			default:
				relativeY = .5;
				break;
			}
			switch (direction & (PositionConstants.WEST | PositionConstants.EAST)) {
			case PositionConstants.WEST:
				relativeX = 0;
				break;
			case PositionConstants.EAST:
				relativeX = 1;
				break;
			default:
				relativeX = .5;
				break;
			}
		}

		@Override
		void relocateHandle(ResizeCellHandle resizeCellHandle) {
			// The bounds are shrunk by one pixel before translation into the handle's coordinate
			// space and grown back by one afterwards. The PrecisionRectangle keeps fractional
			// values while the coordinates pass through absolute space.
			Rectangle targetBounds = new PrecisionRectangle(
					referenceFigure.getBounds().getCopy()
							.getResized(-1, -1));
			referenceFigure.translateToAbsolute(targetBounds);
			resizeCellHandle.translateToRelative(targetBounds);
			targetBounds.resize(1, 1);
			Dimension targetSize = resizeCellHandle.getPreferredSize();
			// Example for an east handle on a 100-wide cell with an 8-wide handle: x +=
			// (int)(100*1 - 9/2) = 100 - 4 = 96, so the handle spans 96..104 and straddles the
			// right edge.
			targetBounds.x += (int) ((targetBounds.width * relativeX) - (targetSize.width + 1) / 2);
			targetBounds.y += (int) ((targetBounds.height * relativeY) - (targetSize.height + 1) / 2);
			targetBounds.setSize(targetSize);
			resizeCellHandle.setBounds(targetBounds);
		}
	}

	ResizeCellHandle(AbstractCellEditPart<?> cellEditPart, int direction,
			boolean supportJoiningState) {
		setOwner(cellEditPart);
		setLocator(new RelativeCellHandleLocator(cellEditPart, direction));
		// Only the four exact side directions get a directional cursor, mirrored like the cell
		// figure; every combined direction gets the move-all cursor.
		if (direction == PositionConstants.NORTH || direction == PositionConstants.SOUTH
				|| direction == PositionConstants.WEST || direction == PositionConstants.EAST) {
			setCursor(Cursors.getDirectionalCursor(direction,
					((AbstractCellEditPart.ICellFigure<?>) cellEditPart.getFigure())
							.isMirrored()));
		} else {
			setCursor(Cursors.SIZEALL);
		}
		this.cursorDirection = direction;
		this.supportJoiningState = supportJoiningState;
		Dimension prefDim = new Dimension(DEFAULT_HANDLE_SIZE,
				DEFAULT_HANDLE_SIZE);
		// Any direction with an east or west bit, corners included, gets an 8-wide, 30-high bar;
		// north and south get 30 by 8. Both dimensions replace the 10 by 10 starting size.
		if ((direction & (PositionConstants.EAST | PositionConstants.WEST)) != 0) {
			prefDim.width = DEFAULT_HANDLE_JOINER_WIDTH;
			prefDim.height = DEFAULT_HANDLE_JOINER_HEIGHT;
		} else {
			prefDim.width = DEFAULT_HANDLE_JOINER_HEIGHT;
			prefDim.height = DEFAULT_HANDLE_JOINER_WIDTH;
		}
		setPreferredSize(prefDim);
		updateToolTip();
	}

	/**
	 * Recomputes the text from the manager's current including mode, installs it as a label
	 * tooltip and returns it; callers must call it again after the mode changes.
	 */
	public String updateToolTip() {
		toolTipText = computeToolTipText(cursorDirection, supportJoiningState);
		setToolTip(GridItemEditPart
				.createLabelToolTipFigure(toolTipText));
		return toolTipText;
	}

	private static String computeToolTipText(int direction, boolean supportJoiningState) {
		// Example with an east handle that supports joining: with including mode off the text is
		// "Resize Right\n(hold CTRL to include adjacent elements)", and with it on the text is
		// "Resize Right with adjacent elements". Corner handles never get either suffix.
		final boolean supportJoining = NO_CORNER_POSITIONS.contains(direction)
				&& supportJoiningState;
		final boolean withJoining = supportJoining
				&& ResizingCellManager.INSTANCE.isIncludingMode();
		String baseToolTipText = computeToolTipText(direction);
		if (withJoining) {
			return baseToolTipText + " with adjacent elements";
		}
		if (supportJoining) {
			return baseToolTipText + "\n(hold " + "CTRL"
					+ " to include adjacent elements)";
		}
		return baseToolTipText;
	}

	/**
	 * The four side directions have their own text and corners share a generic one. Any other
	 * direction throws RuntimeException.
	 */
	private static String computeToolTipText(int direction) {
		if (direction == PositionConstants.NORTH) {
			return "Resize Up";
		}
		if (direction == PositionConstants.SOUTH) {
			return "Resize Down";
		}
		if (direction == PositionConstants.EAST) {
			return "Resize Right";
		}
		if (direction == PositionConstants.WEST) {
			return "Resize Left";
		}
		if (CORNER_POSITIONS.contains(direction)) {
			return "Resize";
		}
		throw new RuntimeException();
	}

	@Override
	public AbstractCellEditPart<?> getOwner() {
		return (AbstractCellEditPart<?>) super.getOwner();
	}

	@Override
	protected DragTracker createDragTracker() {
		// The manager creates the tracker, which receives this handle so its request can refer
		// back to it.
		return ResizingCellManager.INSTANCE.createTracker(getOwner(),
				cursorDirection, this);
	}

	@Override
	public void paintFigure(Graphics g) {
		// The working rectangle is one pixel smaller than the bounds. North and west handles are
		// also pushed one pixel inward from their top or left side.
		Rectangle r = getBounds().getCopy();
		g.setBackgroundColor(ColorConstants.gray);
		g.setForegroundColor(ColorConstants.white);
		r.width--;
		r.height--;
		if ((cursorDirection & PositionConstants.NORTH) != 0)
			r.y++;
		if ((cursorDirection & PositionConstants.WEST) != 0)
			r.x++;
		Point loc = r.getTopLeft().getCopy();
		// Everything below draws in coordinates relative to r's top-left. The translation is
		// undone at the end by translating with the negated point.
		g.translate(loc);
		// Side handles always draw the bar on the cell's side. In including mode, a handle that
		// supports joining adds a second bar on the outer side.
		if (NO_CORNER_POSITIONS.contains(cursorDirection)) {
			drawRect(g, r, cursorDirection, true);
			if (supportJoiningState
					&& ResizingCellManager.INSTANCE.isIncludingMode())
				drawRect(g, r, cursorDirection, false);
		} else {
			// Corner handles fill a 3-pixel gray strip along each edge named by a direction bit.
			// For example, SOUTH_WEST gets the bottom strip and the left strip, which form an L.
			if ((cursorDirection & PositionConstants.NORTH) != 0) {
				Rectangle r2 = new Rectangle(0, 0, 0, 0);
				r2.width = r.width;
				r2.height = 3;
				g.fillRectangle(r2);
			}
			if ((cursorDirection & PositionConstants.SOUTH) != 0) {
				Rectangle r2 = new Rectangle(0, 0, 0, 0);
				r2.width = r.width;
				r2.height = 3;
				r2.y = r.height - r2.height;
				g.fillRectangle(r2);
			}
			if ((cursorDirection & PositionConstants.EAST) != 0) {
				Rectangle r2 = new Rectangle(0, 0, 0, 0);
				r2.width = 3;
				r2.height = r.height;
				r2.x = r.width - r2.width;
				g.fillRectangle(r2);
			}
			if ((cursorDirection & PositionConstants.WEST) != 0) {
				Rectangle r2 = new Rectangle(0, 0, 0, 0);
				r2.width = 3;
				r2.height = r.height;
				g.fillRectangle(r2);
			}
			// White lines one pixel inside the strips, drawn with the foreground colour, outline
			// the same edges.
			int x0 = 1;
			int x1 = r.width - 2;
			int y0 = 1;
			int y1 = r.height - 2;
			if ((cursorDirection & PositionConstants.NORTH) != 0)
				g.drawLine(x0, y0, r.width - 2, y0);
			if ((cursorDirection & PositionConstants.SOUTH) != 0)
				g.drawLine(x0, y1, r.width - 2, y1);
			if ((cursorDirection & PositionConstants.EAST) != 0)
				g.drawLine(x1, y0, x1, r.height - 2);
			if ((cursorDirection & PositionConstants.WEST) != 0)
				g.drawLine(x0, y0, x0, r.height - 2);
		}
		g.translate(loc.negate());
	}

	/**
	 * Fills a 3-pixel gray bar across the handle and draws a white line one pixel inside it. A
	 * direction that is not a plain side is only logged as a warning, and nothing is drawn.
	 */
	private static void drawRect(Graphics g, Rectangle r, int direction,
			boolean internal) {
		final int offset;
		boolean isHorizontalSplit;
		// The handle is 8 pixels deep, so an offset of 0 or 4 picks its outer or inner half. For
		// north and west the inner half, nearer the cell, is at 4; for south and east it is at 0.
		if (direction == PositionConstants.NORTH) {
			offset = internal ? 4 : 0;
			isHorizontalSplit = false;
		} else if (direction == PositionConstants.SOUTH) {
			offset = internal ? 0 : 4;
			isHorizontalSplit = false;
		} else if (direction == PositionConstants.EAST) {
			offset = internal ? 0 : 4;
			isHorizontalSplit = true;
		} else if (direction == PositionConstants.WEST) {
			offset = internal ? 4 : 0;
			isHorizontalSplit = true;
		} else {
			Logs.logWarning("Invalid direction " + direction, WRUIPlugin
					.getDefault().getBundle());
			return;
		}
		// East and west handles get a vertical bar with the handle's full height; north and south
		// handles get a horizontal bar with the full width.
		if (isHorizontalSplit) {
			Rectangle r2 = new Rectangle(offset, 1, 3, r.height);
			g.fillRectangle(r2);
			r2.y++;
			r2.x++;
			g.drawLine(r2.x, r2.y, r2.x, r2.height - 1);
		} else {
			Rectangle r2 = new Rectangle(1, offset, r.width, 3);
			g.fillRectangle(r2);
			r2.y++;
			r2.x++;
			g.drawLine(r2.x, r2.y, r2.width - 1, r2.y);
		}
	}
}
