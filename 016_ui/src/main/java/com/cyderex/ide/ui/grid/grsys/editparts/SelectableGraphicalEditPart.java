/*
 * A graphical edit part that can also report a corner Dimension.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.GraphicalEditPart;

interface SelectableGraphicalEditPart extends GraphicalEditPart {
	Dimension getCornerDimension();
}
