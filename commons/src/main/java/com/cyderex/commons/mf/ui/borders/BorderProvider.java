/*
 * Static factory for draw2d borders: margins, black line borders, compound borders, and a custom
 * border that reserves and paints a colored line of a given width along a figure's bottom edge
 * only.
 */
package com.cyderex.commons.mf.ui.borders;

import org.eclipse.draw2d.AbstractBorder;
import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

/** Factory of the borders the figures use. */
public final class BorderProvider {

	private BorderProvider() {
	}

	public static Border getMarginBorder(int width) {
		return new MarginBorder(width);
	}

	public static Border getBlackLineBorder(int width) {
		return new LineBorder(ColorConstants.black, width);
	}

	/** A line along the bottom edge only. */
	public static Border getBottomLineBorder(final Color color, final int width) {
		return new AbstractBorder() {
			public Insets getInsets(IFigure figure) {
				// Reserves exactly the line width at the bottom, so the figure's content never
				// overlaps the line.
				return new Insets(0, 0, width, 0);
			}

			public void paint(IFigure figure, Graphics graphics, Insets insets) {
				Rectangle r = getPaintRectangle(figure, insets);
				// Saving and restoring the graphics state keeps the color and line width from
				// leaking into later painting.
				graphics.pushState();
				try {
					graphics.setForegroundColor(color);
					graphics.setLineWidth(width);
					// Centres the wide line inside the rectangle: for width 3, y is bottom minus
					// 2, so the stroke covers the last three rows.
					int y = r.bottom() - (width + 1) / 2;
					graphics.drawLine(r.x, y, r.right() - 1, y);
				} finally {
					graphics.popState();
				}
			}
		};
	}

	/** The outer border around the inner one. */
	public static Border makeCompoundBorder(Border outer, Border inner) {
		return new CompoundBorder(outer, inner);
	}
}
