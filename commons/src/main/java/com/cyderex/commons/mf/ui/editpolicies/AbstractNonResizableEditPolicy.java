package com.cyderex.commons.mf.ui.editpolicies;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editpolicies.NonResizableEditPolicy;

/**
 * Selection and drag of a node that is moved but not resized; the drag feedback is the shape the
 * subclass gives, and a highlight border can be drawn around the node.
 */
public abstract class AbstractNonResizableEditPolicy extends NonResizableEditPolicy implements IBorderFigureEditPolicy {

	private IFigure borderFigure;

	/** The shape shown while dragging (a rectangle by default). */
	protected Shape createDragSourceFeedbackShape() {
		RectangleFigure shape = new RectangleFigure();
		shape.setFill(false);
		shape.setForegroundColor(ColorConstants.darkGray);
		return shape;
	}

	@Override
	protected IFigure createDragSourceFeedbackFigure() {
		Shape shape = createDragSourceFeedbackShape();
		shape.setBounds(getInitialFeedbackBounds());
		addFeedback(shape);
		return shape;
	}

	@Override
	protected Rectangle getInitialFeedbackBounds() {
		return super.getInitialFeedbackBounds();
	}

	public void addNewBorderFigure() {
		removeOldBorderFigure();
		IFigure figure = ((GraphicalEditPart) getHost()).getFigure();
		Rectangle bounds = figure.getBounds().getCopy().expand(3, 3);
		figure.translateToAbsolute(bounds);
		RectangleFigure border = new RectangleFigure();
		border.setFill(false);
		border.setLineWidth(2);
		border.setForegroundColor(ColorConstants.orange);
		addFeedback(border);
		getFeedbackLayer().translateToRelative(bounds);
		border.setBounds(bounds);
		borderFigure = border;
	}

	public void removeOldBorderFigure() {
		if (borderFigure != null) {
			removeFeedback(borderFigure);
			borderFigure = null;
		}
	}

	@Override
	public void deactivate() {
		removeOldBorderFigure();
		super.deactivate();
	}
}
