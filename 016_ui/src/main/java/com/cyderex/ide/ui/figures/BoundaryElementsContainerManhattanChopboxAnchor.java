/*
 * Anchors connections to a boundary-elements container using the rectangle of its background
 * bounds instead of its full bounds. Manhattan connections go through the inherited ray-based
 * location; other connections get a chopbox point from the container figure's own anchor code.
 * ManhattanNodeAnchors builds a linked source and target pair over the same figure so each can
 * return its counterpart.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.ui.editors.ManhattanNodeAnchor;
import com.cyderex.commons.mf.ui.editors.ManhattanRaysProvider;
import com.cyderex.commons.mf.ui.figures.IManhattanConnection;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;

abstract class BoundaryElementsContainerManhattanChopboxAnchor extends
		ManhattanNodeAnchor {

	public static final class ManhattanNodeAnchors {
		public final ManhattanNodeAnchor sourceAnchor;
		public final ManhattanNodeAnchor targetAnchor;
		public ManhattanNodeAnchors(AbstractBoundaryElementsContainerFigure<?, ?> figure, ManhattanRaysProvider raysProvider) {
			// Each anonymous subclass reads the other field only when called, so targetAnchor
			// still being unset while sourceAnchor is constructed does no harm.
			sourceAnchor = new BoundaryElementsContainerManhattanChopboxAnchor(figure, raysProvider, true) {
				public ManhattanNodeAnchor getOtherManhattanNodeAnchor() {
					return targetAnchor;
				}
			};
			targetAnchor = new BoundaryElementsContainerManhattanChopboxAnchor(figure, raysProvider, false) {
				public ManhattanNodeAnchor getOtherManhattanNodeAnchor() {
					return sourceAnchor;
				}
			};
		}
	}
	
	BoundaryElementsContainerManhattanChopboxAnchor(
			AbstractBoundaryElementsContainerFigure<?, ?> owner,
			ManhattanRaysProvider raysProvider, boolean isSource) {
		super(owner, raysProvider, isSource);
	}

	@Override
	public AbstractBoundaryElementsContainerFigure<?, ?> getOwner() {
		return (AbstractBoundaryElementsContainerFigure<?, ?>) super.getOwner();
	}

	@Override
	public Point getLocation(Point reference, Connection connection) {
		if(connection instanceof IManhattanConnection) {
			return super.getLocation(reference, connection);
		} else {
			return AbstractBoundaryElementsContainerFigure.BoundaryElementsContainerChopboxAnchor
					.computeLocation(reference, getBox(), getOwner());
		}
	}

	/**
	 * Center of the background box, converted to absolute coordinates.
	 */
	@Override
	public Point getReferencePoint() {
		Point ref = getBox().getCenter();
		getOwner().translateToAbsolute(ref);
		return ref;
	}

	/**
	 * The background bounds are treated as relative to the figure and shifted by its location:
	 * bounds at (100,50) with background (0,10,40,20) give the box (100,60,40,20).
	 */
	@Override
	protected Rectangle getBox() {
		AbstractBoundaryElementsContainerFigure<?, ?> figure = getOwner();
		Point loc = figure.getBounds().getLocation();
		Rectangle box = new PrecisionRectangle(
				figure.getBackgroundBoundsCopy());
		box.translate(loc);
		return box;
	}
}
