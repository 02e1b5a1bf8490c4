/*
 * Manhattan-routing anchor for module or action figures, always created in source and target pairs
 * by ManhattanNodeAnchors. Its box is the figure's background bounds moved to the owner's
 * location. Manhattan connections are left to the superclass, while other connections fall back to
 * the same polygon intersection as ModuleOrActionFigureConnectionAnchor.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.ui.editors.ManhattanNodeAnchor;
import com.cyderex.commons.mf.ui.editors.ManhattanRaysProvider;
import com.cyderex.commons.mf.ui.figures.IManhattanConnection;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;

abstract class ModuleOrActionFigureManhattanConnectionAnchor extends ManhattanNodeAnchor {

	// Creates a source and a target anchor that refer to each other.
	public final static class ManhattanNodeAnchors {
		public final ManhattanNodeAnchor sourceAnchor;
		public final ManhattanNodeAnchor targetAnchor;
		
		/**
		 * Each anonymous anchor reads the other's final field only when
		 * getOtherManhattanNodeAnchor is called. After construction finishes both fields are set,
		 * but a call made during the sourceAnchor constructor would still see targetAnchor as
		 * null.
		 */
		public ManhattanNodeAnchors(IFigure figure, ManhattanRaysProvider raysProvider) {
			sourceAnchor = new ModuleOrActionFigureManhattanConnectionAnchor(figure, raysProvider, true) {
				@Override public ManhattanNodeAnchor getOtherManhattanNodeAnchor() {
					return targetAnchor;
				}
			};
			targetAnchor = new ModuleOrActionFigureManhattanConnectionAnchor(figure, raysProvider, false) {
				@Override public ManhattanNodeAnchor getOtherManhattanNodeAnchor() {
					return sourceAnchor;
				}
			};			
		}
	}

	ModuleOrActionFigureManhattanConnectionAnchor(IFigure figure, ManhattanRaysProvider raysProvider, boolean isSource) {
		super(figure, raysProvider, isSource);
	}
	
	@Override
	protected Rectangle getBox() {
		Point loc = super.getBox().getLocation();
		AbstractBoundaryElementsContainerFigure<?, ?> figure = (AbstractBoundaryElementsContainerFigure<?,?>) getOwner();
		Rectangle backgroundBounds = figure.getBackgroundBoundsCopy();
		backgroundBounds.translate(loc);
		// Returned as a PrecisionRectangle built from the translated background bounds.
		return new PrecisionRectangle(backgroundBounds);
	}
	
	@Override
	public Point getLocation(Point reference, Connection connection) {
		// Only connections implementing IManhattanConnection use the superclass's ray-based
		// location.
		if (connection instanceof IManhattanConnection) {
			return super.getLocation(reference, connection);
		}

		return ModuleOrActionFigureConnectionAnchor.computeLocation(reference, getBox(), getOwner());
	}
}
