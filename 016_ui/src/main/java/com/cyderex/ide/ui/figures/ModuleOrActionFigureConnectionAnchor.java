/*
 * Anchors connections to the background area of a module or action figure. getBox moves the
 * relative background bounds to the owner's location. computeLocation turns that box into absolute
 * coordinates, builds the zoomed outline polygon, and returns where the line from the box center
 * toward the reference point crosses it.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.ui.figures.FigureHelper;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;

final class ModuleOrActionFigureConnectionAnchor extends ChopboxAnchor {
	public ModuleOrActionFigureConnectionAnchor(AbstractModuleOrActionFigure<?, ?> owner) {
		super(owner);
	}
	
	@Override
	protected Rectangle getBox() {
		Point loc = super.getBox().getLocation();
		AbstractBoundaryElementsContainerFigure<?, ?> figure = (AbstractBoundaryElementsContainerFigure<?,?>) getOwner();
		Rectangle backgroundBounds = figure.getBackgroundBoundsCopy();
		backgroundBounds.translate(loc);
		return backgroundBounds;
	}
	
	public Point getLocation(Point reference) {
		return computeLocation(reference, getBox(), getOwner());
	}
	
	/**
	 * Falls back to the center when the reference equals the center or no crossing is found. The
	 * Manhattan anchor also uses this for connections that are not Manhattan-routed.
	 */
	static Point computeLocation(Point reference, Rectangle box, IFigure owner) {
		Rectangle r = box.getCopy();
		owner.translateToAbsolute(r);
		AbstractModuleOrActionFigure<?, ?> moduleOrActionFigure = (AbstractModuleOrActionFigure<?, ?>) owner;
		double zoom = moduleOrActionFigure.getViewer().getZoomManager().getZoom();
		PointList pList = moduleOrActionFigure.computePolygon(r, zoom);
		Point center = r.getCenter();
		if (center.equals(reference)) {
			return center;
		}
		Point pt = FigureHelper.computeIntersectionPoint(center, reference, pList);
		if (pt == null) {
			return center;
		}
		return pt;		
	}
}
