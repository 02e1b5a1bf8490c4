/*
 * Root figure of a module definition that paints a ring rectangle computed by ModuleDefinitionRing
 * and can shade the space outside it. It counts IInputPortDefinitionFigure children through add
 * and remove, and its replacement border reads that count to choose its insets.
 */
package com.cyderex.ide.ui.figures;

import com.google.common.base.Preconditions;
import com.cyderex.ide.ui.editors.ModuleDefinitionRing;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

public final class GenericModuleDefinitionRootFigure extends
		AbstractViewRootFigure {

	private final static Color OUTSIDE_COLOR = new Color(null, 240, 240, 240);
	private final static Dimension EMPTY_DIM = new Dimension();

	private int inputPortDefinitionsCount = 0;

	public GenericModuleDefinitionRootFigure() {
		// Copies the current border's insets before replacing the border; unequal top and bottom
		// insets throw IllegalArgumentException.
		final Insets DEFAULT = new Insets(getBorder().getInsets(this));
		Preconditions.checkArgument(DEFAULT.top == DEFAULT.bottom);
		// Same as the default insets but with a 265 pixel left inset, used while there are no
		// input port definition children.
		final Insets CUSTOM = new Insets(DEFAULT.top, 265, DEFAULT.bottom,
				DEFAULT.right);
		setBorder(new Border() {

			@Override
			public Insets getInsets(IFigure figure) {
				GenericModuleDefinitionRootFigure moduleDefinitionFigure = (GenericModuleDefinitionRootFigure) figure;
				if (moduleDefinitionFigure.inputPortDefinitionsCount <= 0) {
					return CUSTOM;
				} else {
					return DEFAULT;
				}
			}

			// Gives no preferred size and paints nothing; it only supplies insets.
			public Dimension getPreferredSize(IFigure figure) {
				return EMPTY_DIM;
			}

			public boolean isOpaque() {
				return false;
			}

			public void paint(IFigure figure, Graphics graphics, Insets insets) {
			}
		});
	}

	@Override
	public final void remove(IFigure child) {
		if (child instanceof IInputPortDefinitionFigure) {
			// A removal that drops the count below zero throws IllegalStateException before the
			// child is removed.
			inputPortDefinitionsCount--;
			Preconditions.checkState(inputPortDefinitionsCount >= 0);
		}
		super.remove(child);
	}

	@Override
	public final void add(IFigure child, Object constraint, int index) {
		if (child instanceof IInputPortDefinitionFigure) {
			Preconditions.checkState(inputPortDefinitionsCount >= 0);
			inputPortDefinitionsCount++;
		}
		super.add(child, constraint, index);
	}

	@Override
	protected final void paintFigure(Graphics graphics) {
		super.paintFigure(graphics);

		Rectangle clip = graphics.getClip(Rectangle.SINGLETON);

		Rectangle ring = ModuleDefinitionRing.computeRing(this, clip);

		Color bgColor = graphics.getBackgroundColor();
		Color fgColor = graphics.getForegroundColor();
		int lw = graphics.getLineWidth();
		int ls = graphics.getLineStyle();

		try {
			graphics.setForegroundColor(WebMLFigureConstants.UNIT_BG_COLOR);
			graphics.setBackgroundColor(OUTSIDE_COLOR);

			graphics.setLineWidth(2);

			// Fills the bands above, below, left of and right of the ring. With clip y 0, height
			// 500 and ring y 50, height 300, the top band is 50 high and the bottom band starts at
			// y 350 and is 500 - 350 + 10 = 160 high.
			if (ModuleDefinitionRing.FILL_OUTSIDE_SPACE) {
				graphics.fillRectangle(clip.x, clip.y, clip.width, ring.y
						- clip.y);
				graphics.fillRectangle(clip.x, ring.y + ring.height, clip.width,
						clip.y + clip.height - ring.y - ring.height + 10);
				graphics.fillRectangle(clip.x, clip.y, ring.x - clip.x,
						clip.height);
				graphics.fillRectangle(ring.x + ring.width, clip.y, clip.x
						+ clip.width - (ring.x + ring.width), clip.height);
			}

			graphics.drawRectangle(ring);

		} finally {
			// Restores every setting changed above, even if painting fails.
			graphics.setBackgroundColor(bgColor);
			graphics.setForegroundColor(fgColor);
			graphics.setLineWidth(lw);
			graphics.setLineStyle(ls);
		}
	}
}
