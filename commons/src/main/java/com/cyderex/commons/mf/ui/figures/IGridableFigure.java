package com.cyderex.commons.mf.ui.figures;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.SnapToGrid;

/** A figure whose size and place are multiples of the diagram's grid spacing. */
public interface IGridableFigure extends IMFFigure {

	boolean DEBUG = Boolean.getBoolean("mf.debug.grid");

	int DEFAULT_GRID_SPACING = 5;

	/** The spacing of the grid the figure fits (the default unless the figure knows its viewer's). */
	default int getGridSpacing() {
		return DEFAULT_GRID_SPACING;
	}

	/** Grid arithmetic. */
	final class Helper {

		private Helper() {
		}

		/** The grid spacing of the part's viewer (SnapToGrid property), else the default. */
		public static int getGridSpacing(GraphicalEditPart editPart) {
			EditPartViewer viewer = editPart == null ? null : editPart.getViewer();
			Object spacing = viewer == null ? null : viewer.getProperty(SnapToGrid.PROPERTY_GRID_SPACING);
			if (spacing instanceof org.eclipse.draw2d.geometry.Dimension) {
				return Math.max(1, ((Dimension) spacing).width);
			}
			return DEFAULT_GRID_SPACING;
		}

		/** Moves the rectangle's corner to the nearest grid point. */
		public static Rectangle fit(Rectangle rect, int gridSpacing) {
			rect.x = Math.round((float) rect.x / gridSpacing) * gridSpacing;
			rect.y = Math.round((float) rect.y / gridSpacing) * gridSpacing;
			return rect;
		}

		public static Dimension fitSize(Dimension dim, int minWidthSquares, int minHeightSquares, int gridSpacing,
				Boolean even) {
			return fitSize(dim, minWidthSquares, minHeightSquares, gridSpacing, even, even);
		}

		/**
		 * Rounds the size up to whole grid squares, at least the minimum counts; an even flag asks
		 * for an even (true) or odd (false) number of squares, null for any.
		 */
		public static Dimension fitSize(Dimension dim, int minWidthSquares, int minHeightSquares, int gridSpacing,
				Boolean evenWidth, Boolean evenHeight) {
			int spacing = Math.max(1, gridSpacing);
			int w = squares(dim.width, minWidthSquares, spacing, evenWidth);
			int h = squares(dim.height, minHeightSquares, spacing, evenHeight);
			return new Dimension(w * spacing, h * spacing);
		}

		private static int squares(int size, int minSquares, int spacing, Boolean even) {
			int squares = Math.max(minSquares, (size + spacing - 1) / spacing);
			if (even != null && (squares % 2 == 0) != even.booleanValue()) {
				squares++;
			}
			return squares;
		}
	}
}
