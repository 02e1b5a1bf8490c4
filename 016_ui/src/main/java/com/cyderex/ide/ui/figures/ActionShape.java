/*
 * Computes the hexagonal outline of an action node, pointed at mid-height on both ends, with
 * subclasses supplying the zoom through getZoom.
 */
package com.cyderex.ide.ui.figures;

import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;

abstract class ActionShape extends AbstractModuleOrActionShape {
	private static final int INDENT = 20;

	ActionShape() {}

	@Override
	protected final PointList getShapePoints() {
		return computePolygon(getBounds(), getZoom());
	}

	/**
	 * Width and height round up to a multiple of zoom, and the indent is 20 scaled by zoom. At
	 * zoom 1.5, a 101 by 90 box gives w 102, h 90, indent 30 and side tips at y + 45.
	 */
	static PointList computePolygon(Rectangle r, double zoom) {
		final int h = (int)(Math.ceil((double)r.height / zoom) * zoom);
		final int w = (int)(Math.ceil((double)r.width / zoom) * zoom);
		final int indent = (int)(zoom * INDENT);
		final int h2 = (int)Math.ceil((double)h / 2.d);
		PointList pointList = new PointList(6);
		pointList.addPoint(r.x, r.y + h2);
		pointList.addPoint(r.x + indent, r.y);
		pointList.addPoint(r.x + (w - indent), r.y);
		pointList.addPoint(r.x + w, r.y + h2);
		pointList.addPoint(r.x + (w - indent), r.y + h);
		pointList.addPoint(r.x + indent, r.y + h);
		return pointList;
	}
}
