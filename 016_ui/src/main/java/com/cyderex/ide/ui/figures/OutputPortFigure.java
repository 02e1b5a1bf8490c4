/*
 * Port figure for output ports that only supplies white as the background colour to the shared
 * port base class.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.ide.model.IOutputPort;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.graphics.Color;

public final class OutputPortFigure extends AbstractPortFigure<IOutputPort> {
	private static final Color BG_COLOR = ColorConstants.white;

	public OutputPortFigure() {
		super(BG_COLOR);
	}
}
