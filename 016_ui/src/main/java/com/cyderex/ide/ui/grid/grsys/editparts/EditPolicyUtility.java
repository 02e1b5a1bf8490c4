/*
 * Static helpers for GEF grid cell edit policies: finding the neighbouring non-empty cell figure
 * in one or more directions, styling feedback shapes, and sizing and painting a tooltip onto a
 * Graphics. getNearFigure checks the direction mask, getNearCell walks the GridHelper's grid from
 * the cell's position, and the viewer's edit part registry maps the found model cell back to its
 * figure. computeToolTipTextExtension produces the padded size that showToolTipFigure takes as
 * textExt, and stopDrawToolTipHelper hides certain visible, child-less shells of the display.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.widgets.Controls;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.ide.core.grid.Grid;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public final class EditPolicyUtility {

	static final int MOUSE_PRECISION = 10;

	/**
	 * A content edit part is resolved to its parent cell edit part; any other input is cast
	 * directly, so it must already be a cell edit part.
	 */
	static final Function<GraphicalEditPart, AbstractCellEditPart< ? >> CELL_EDIT_PART_PROVIDER = new Function<GraphicalEditPart, AbstractCellEditPart< ? >>() {
		public AbstractCellEditPart< ? > apply(GraphicalEditPart input) {
			if (input instanceof AbstractCellContentEditPart) {
				return (AbstractCellEditPart< ? >) input.getParent();
			}
			return (AbstractCellEditPart< ? >) input;
		}
	};

	private EditPolicyUtility() {

	}

	/**
	 * Calculates figure near following directions code 0x01 if north 0x04 if
	 * south 0x08 if west 0x10 if east
	 * 
	 * @param cellEditPart
	 *            the cell edit part
	 * @param directions
	 *            the directions code
	 * @return the near figure, null if not found
	 */
	static AbstractCellEditPart.ICellFigure< ? > getNearFigure(AbstractCellEditPart< ? > cellEditPart,
			int directions) {

		// 0x1D is the union of the four direction bits (0x01, 0x04, 0x08, 0x10); a mask with none
		// of them returns null before any grid lookup.
		if ((directions & 0x1D) == 0) {
			return null;
		}
		ICell nearCell = getNearCell(cellEditPart, directions);
		if (nearCell == null) {
			return null;
		}
		Map< ? , ? > editPartReg = cellEditPart.getViewer().getEditPartRegistry();
		// The registry maps each model cell to its edit part, which is how the neighbouring cell's
		// figure is reached.
		AbstractCellEditPart< ? > nearCellEditPart = (AbstractCellEditPart< ? >) editPartReg.get(nearCell);
		return (AbstractCellEditPart.ICellFigure< ? >) nearCellEditPart.getFigure();
	}

	private static ICell getNearCell(AbstractCellEditPart< ? > cellEditPart, int directions) {
		ICell model = cellEditPart.getModelCell();
		GridHelper gridHelper = cellEditPart.getGridHelper();
		GridRootEditPart gridRootEditPart = cellEditPart.getParent();
		Grid gridInfo = (Grid) gridHelper.getGridItem(gridRootEditPart.getGrid());
		GridCell gridItem = (GridCell) gridHelper.getGridItem(model);
		// Step cap for the walk: with north and south both set the row never moves, so without
		// this counter a walk that keeps finding null or empty cells would not end.
		int loop = 10000;
		int r = gridItem.rowIndex;
		int c = gridItem.columnIndex;
		int r0 = r;
		int c0 = c;
		boolean north = (directions & 0x01) != 0;
		boolean east = (directions & 0x10) != 0;
		boolean south = (directions & 0x04) != 0;
		boolean west = (directions & 0x08) != 0;
		// Each pass steps one cell in every set direction, so combined bits move diagonally, e.g.
		// 0x11 goes one row up and one column right per step.
		while (true) {
			if (--loop <= 0) {
				throw new IllegalStateException("Loop occurred");
			}
			if (north) {
				--r;
			}
			if (east) {
				++c;
			}
			if (south) {
				++r;
			}
			if (west) {
				--c;
			}
			// Leaving the grid ends the search with null.
			if (c < 0 || r < 0 || c >= gridInfo.columnCount || r >= gridInfo.rowCount) {
				break;
			}
			GridCell nearGridCell = gridInfo.get(r, c);
			if (nearGridCell != null) {
				ICell newCell = nearGridCell.modelCell;
				// Empty cells are stepped over; the first non-empty cell decides the result either
				// way.
				if (!newCell.isEmpty()) {
					// The neighbour is accepted only if it is flush with the start cell, meaning
					// its span-adjusted edge lands back on the start index. Example going south: a
					// cell at row 2 with rowSpan 3 meets a cell at row 5, and 5 - 3 = 2 equals r0,
					// so it is returned; a cell first met at row 6 gives 3, and the result is
					// null.
					int r1 = r0;
					int c1 = c0;
					if (north) {
						r1 = nearGridCell.rowIndex + nearGridCell.rowSpan;
					}
					if (east) {
						c1 = nearGridCell.columnIndex - gridItem.columnSpan;
					}
					if (south) {
						r1 = nearGridCell.rowIndex - gridItem.rowSpan;
					}
					if (west) {
						c1 = nearGridCell.columnIndex + nearGridCell.columnSpan;
					}
					if (r1 == r0 && c1 == c0) {
						return newCell;
					}
					break;
				}
			}
		}
		return null;
	}

	static final int GHOST_ALPHA = 125;

	/**
	 * Utility method to improve the standard feedback drawing.
	 * 
	 * @param s
	 *            the shape to display
	 * @return the shape provided
	 */
	static Shape makeGhostShape(Shape s) {
		// Request feedback should be semi-transparent: Draw2d 3.2 shapes have no alpha, the
		// ghosts paint with GHOST_ALPHA.
		s.setForegroundColor(ColorConstants.black);
		s.setBackgroundColor(ColorConstants.lightGray);
		// The same instance is returned so the call can wrap shape creation inline.
		return s;
	}

	private static final int TOOLTIP_BORDER_SIZE = 4;

	/**
	 * Shared near-white fill used for every tooltip.
	 */
	private static final Color TOOLTIP_BG_COLOR = new Color(null, 245, 245, 245);

	static void showToolTipFigure(IFigure ownerFigure, String text, Point textExt, Control ctrl, Graphics graphics,
			MFScrollingGraphicalViewer viewer) {

		// textExt should come from computeToolTipTextExtension, which already includes the border
		// padding; missing input draws nothing.
		if (Strings.isNullOrEmpty(text) || null == ctrl || null == textExt || null == viewer) {
			return;
		}
		graphics.pushState();
		try {
			Display display = ctrl.getDisplay();
			// The cursor position is converted from display to control coordinates before being
			// moved 26 pixels down.
			Point pt = new Point(ctrl.toControl(display.getCursorLocation()));
			// Place the tool tip below the mouse cursor
			pt.y += 26;

			// Converted into ownerFigure's coordinate space so it matches the figure bounds used
			// for the clip.
			ownerFigure.translateToRelative(pt);
			final Rectangle bounds = ownerFigure.getBounds().getCopy();
			bounds.union(pt);
			// The clip covers the figure, the cursor point and twice the tooltip size around them,
			// so the tooltip can paint outside the owner figure.
			bounds.expand(textExt.x * 2, textExt.y * 2);
			graphics.setClip(bounds);
			// Drawing
			graphics.setAlpha(255);
			graphics.setBackgroundColor(TOOLTIP_BG_COLOR);
			graphics.setForegroundColor(ColorConstants.tooltipForeground);
			graphics.setLineStyle(SWT.LINE_SOLID);
			Rectangle textRect = new Rectangle(pt.x, pt.y, textExt.x, textExt.y);
			Rectangle graphClip = viewer.getViewport().getBounds().getCopy();
			graphClip.shrink(2, 2);
			ownerFigure.translateToRelative(graphClip);

			// textRect is clamped into the viewport inset by 2 pixels. A right edge at 520 against
			// a clip right of 500 shifts x 20 to the left; the left-edge correction runs
			// afterwards, so it wins when the tooltip is wider than the viewport.
			textRect.x -= Math.max(textRect.right() - graphClip.right(), 0);
			textRect.x += Math.max(graphClip.x - textRect.x, 0);
			textRect.y -= Math.max(textRect.bottom() - graphClip.bottom(), 0);
			textRect.y += Math.max(graphClip.y - textRect.y, 0);

			if ("".equals("")) {
				final int arcW = 14;
				final int arcH = arcW / 2;
				graphics.fillRoundRectangle(textRect, arcW, arcH);
				graphics.drawRoundRectangle(textRect, arcW, arcH);
			} else {
				graphics.fillRectangle(textRect);
				graphics.drawRectangle(textRect);
			}

			// The text is inset by the same border that computeToolTipTextExtension added to each
			// side.
			graphics.drawText(text, textRect.x + (TOOLTIP_BORDER_SIZE), textRect.y + (TOOLTIP_BORDER_SIZE));

		} catch (final Throwable exception) {
			// Painting errors are logged rather than thrown, so the surrounding paint pass
			// continues.
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());

		} finally {
			// Restores the state saved by pushState and then pops it, so the clip, colors and
			// alpha set above do not leak into later painting.
			graphics.restoreState();
			graphics.popState();
		}
	}

	/**
	 * Computes tool tip extensions.
	 * 
	 * @param toolTipText
	 *            the tool tip text
	 * @param ctrl
	 *            the usual control
	 * @return the computed point
	 */
	public static Point computeToolTipTextExtension(String toolTipText, Control ctrl) {
		if (Strings.isNullOrEmpty(toolTipText) || null == ctrl) {
			return null;
		}
		// Calculates size descriptions
		Point textExt = new Point(Controls.textExtent(toolTipText, ctrl));
		// The border is added on both sides: a 100x15 text extent becomes 108x23.
		textExt.x += TOOLTIP_BORDER_SIZE * 2;
		textExt.y += TOOLTIP_BORDER_SIZE * 2;
		return textExt;
	}

	/**
	 * This method try to stop the tool tip drawing after the clear of draw2d
	 * viewer.
	 */
	static void stopDrawToolTipHelper() {
		try {
			// The active shell is excluded from hiding.
			Shell mainShell = Displays.getDisplay().getActiveShell();
			for (Shell shell : Displays.getDisplay().getShells()) {
				if (null != shell && !shell.isDisposed() && shell.isVisible() && shell != mainShell) {
					int shellStyle = shell.getStyle();
					// Only shells with exactly this style value and no child controls are hidden;
					// they are made invisible, not disposed.
					if (shellStyle == 34881540) {
						Control[] children = shell.getChildren();
						if (null == children || children.length <= 0) {
							shell.setVisible(false);
						}
					}
				}
			}
		} catch (final Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());

		}

	}
}
