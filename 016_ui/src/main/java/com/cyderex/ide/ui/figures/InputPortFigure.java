/*
 * Figure for an input port, drawn by the shared port figure base with a fixed dark gray
 * background.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.ide.model.IInputPort;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.graphics.Color;

/**
 * A figure for an {@link IInputPort}.
 * 
 */
public final class InputPortFigure extends AbstractPortFigure<IInputPort> {

	private final static Color BG_COLOR = ColorConstants.darkGray;

	public InputPortFigure() {
		super(BG_COLOR);
	}

}
