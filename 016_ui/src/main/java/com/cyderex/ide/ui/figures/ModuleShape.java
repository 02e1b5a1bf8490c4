/*
 * Computes the outline polygon for module shapes from the figure's current bounds and zoom, and
 * returns it as the shape's points.
 */
package com.cyderex.ide.ui.figures;

import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;

abstract class ModuleShape extends AbstractModuleOrActionShape {
	private static final int INDENT = 20;
	@Override
	protected final PointList getShapePoints() {
		return computePolygon(getBounds(), getZoom());
	}
	
	static PointList computePolygon(Rectangle r, double zoom) {
		// Rounds each side up to a multiple of the zoom so the outline fits the zoomed grid; for
		// example, height 31 at zoom 2.0 gives ceil(15.5) * 2 = 32.
		int h = (int) (Math.ceil(r.height/ zoom) * zoom);
		int w = (int) (Math.ceil(r.width / zoom) * zoom);
		int h2 = (int)Math.ceil(h / 2.0);
		PointList pointList = new PointList(6);
		// Six points go clockwise from the left midpoint; with zero offsets the result is a
		// rectangle with extra vertices at the middle of each side.
		pointList.addPoint(r.x, r.y + h2);
		pointList.addPoint(r.x + 0, r.y);
		pointList.addPoint(r.x + w - 0, r.y);
		pointList.addPoint(r.x + w, r.y + h2);
		pointList.addPoint(r.x + w - 0, r.y + h);
		pointList.addPoint(r.x + 0, r.y + h);
		
		return pointList;
		
	}

}
