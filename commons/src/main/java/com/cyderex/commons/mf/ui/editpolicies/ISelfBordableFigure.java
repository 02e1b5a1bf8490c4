package com.cyderex.commons.mf.ui.editpolicies;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;

/** A figure that draws its own highlight border (its outline, not its bounds). */
public interface ISelfBordableFigure extends IFigure {

	void paintFigureBorder(Graphics graphics);

	/** A self-bordered figure whose drawn part is smaller than its bounds (its border follows its outline). */
	interface ISelfBordableFigureWithCustomBounds extends ISelfBordableFigure {
	}
}
