/*
 * Plain XYLayout: children are placed at the rectangles given as their constraints.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import org.eclipse.draw2d.XYLayout;

class GridRootLayoutManager extends XYLayout {
}
