/*
 * Draws an opaque draw2d shape whose fill and outline both come from the subclass's polygon, so
 * the two always trace the same points.
 */
package com.cyderex.ide.ui.figures;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.PointList;

abstract class AbstractModuleOrActionShape extends Shape {

	public AbstractModuleOrActionShape() {
		super();
		setOpaque(true);
	}

	protected abstract double getZoom();

	protected abstract PointList getShapePoints();

	@Override
	protected final void fillShape(Graphics graphics) {
		graphics.fillPolygon(getShapePoints());
	}

	@Override
	protected final void outlineShape(Graphics graphics) {
		graphics.drawPolygon(getShapePoints());
	}
}
