package com.cyderex.commons.mf.ui.figures;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;

/** A figure that draws its own highlight border (its outline, not its bounds). */
public interface ISelfBordableFigure extends IFigure {

	void paintFigureBorder(Graphics graphics);

	/** A self-bordered figure whose drawn part is smaller than its bounds. */
	interface ISelfBordableFigureWithCustomBounds extends ISelfBordableFigure {

		Rectangle getBoundsWithoutMargin();
	}
}
