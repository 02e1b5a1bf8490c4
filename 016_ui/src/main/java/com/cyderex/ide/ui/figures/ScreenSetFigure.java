/*
 * Gridable container figure for a screen set, drawn with the area background colour.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.ide.model.IScreenSet;

public final class ScreenSetFigure extends AbstractWebGridableContainerFigure<IScreenSet> {

	public ScreenSetFigure() {
		super(WebMLFigureConstants.AREA_BG_COLOR);
	}
}
