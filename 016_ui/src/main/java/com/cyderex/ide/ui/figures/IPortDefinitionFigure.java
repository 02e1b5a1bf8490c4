/*
 * Shared layout sizes for port definition figures; the half width derives from the port width
 * (25).
 */
package com.cyderex.ide.ui.figures;

import org.eclipse.draw2d.IFigure;

public interface IPortDefinitionFigure extends IFigure {
	
	final static int CONTENT_PADDING = 60;
    
	final static int PORT_WIDTH = 50;
	
	final static int PORT_HALF_WIDTH = PORT_WIDTH/2;

	final static int MIN_WIDTH_PHYSICALLY = 180;

	final static int CONTENT_LEFT_OFFSET = 265;
}
