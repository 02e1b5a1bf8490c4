/*
 * Fixed insets for gridable containers: the content pane and a smaller dead zone.
 */
package com.cyderex.ide.ui.figures;

import org.eclipse.draw2d.geometry.Insets;

public interface IWebGridableContainerFigure {

	Insets CONTENT_PANE_INSETS = new Insets(30, 15, 20, 15);

	Insets DEAD_ZONE_INSETS = new Insets(15, 10, 5, 10);
	
}
