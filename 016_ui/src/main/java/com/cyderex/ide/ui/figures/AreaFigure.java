/*
 * Container figure whose only setting is the area background color given to its superclass.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.ide.model.IArea;

public final class AreaFigure extends AbstractWebGridableContainerFigure<IArea> {
	public AreaFigure() {
		super(WebMLFigureConstants.AREA_BG_COLOR);
	}
}
