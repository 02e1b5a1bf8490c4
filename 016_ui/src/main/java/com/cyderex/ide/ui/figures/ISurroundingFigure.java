package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.ui.figures.IMFFigure;

import org.eclipse.draw2d.MarginBorder;

/**
 * The figure around any inner figure.
 * 
 */
public interface ISurroundingFigure extends IMFFigure {

	/**
	 * Creates the border of the content pane.
	 */
	MarginBorder createContentPaneBorder();

}
