package com.cyderex.commons.mf.ui.tools;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.tools.AbstractTool;

/**
 * Inserts space in a diagram: dragged on the canvas, it moves the diagram's nodes that lie beyond the start point, along
 * the drag's main direction, by the dragged distance, as one move of those nodes through the diagram's layout policy.
 * A line from the start point shows the drag.
 */
public class InsertSpaceTool extends AbstractTool {

	private final Polyline feedback = new Polyline();

	@Override
	protected String getCommandName() {
		return REQ_MOVE_CHILDREN;
	}

	@Override
	protected boolean handleButtonDown(int button) {
		if (button != 1) {
			setState(STATE_INVALID);
			handleInvalidInput();
		}
		stateTransition(STATE_INITIAL, STATE_DRAG_IN_PROGRESS);
		return true;
	}

	@Override
	protected boolean handleDragInProgress() {
		if (isInState(STATE_DRAG_IN_PROGRESS)) {
			if (feedback.getParent() == null) {
				addFeedback(feedback);
			}
			PointList points = new PointList();
			points.addPoint(getStartLocation());
			points.addPoint(getLocation());
			feedback.translateToRelative(points);
			feedback.setPoints(points);
		}
		return true;
	}

	@Override
	protected boolean handleButtonUp(int button) {
		if (stateTransition(STATE_DRAG_IN_PROGRESS, STATE_TERMINAL)) {
			eraseFeedback();
			setCurrentCommand(getCommand());
			executeCurrentCommand();
		}
		handleFinished();
		return true;
	}

	@Override
	protected boolean handleInvalidInput() {
		eraseFeedback();
		return true;
	}

	@Override
	public void deactivate() {
		eraseFeedback();
		super.deactivate();
	}

	private void eraseFeedback() {
		if (feedback.getParent() != null) {
			removeFeedback(feedback);
		}
	}

	/** The move of the diagram's nodes beyond the start point (in the viewer's coordinates) by the drag's main delta. */
	@Override
	protected Command getCommand() {
		Dimension drag = getDragMoveDelta();
		boolean horizontal = Math.abs(drag.width) >= Math.abs(drag.height);
		GraphicalEditPart diagram = (GraphicalEditPart) getCurrentViewer().getContents();
		List<EditPart> beyond = new ArrayList<EditPart>();
		for (Object child : diagram.getChildren()) {
			Rectangle bounds = ((GraphicalEditPart) child).getFigure().getBounds().getCopy();
			((GraphicalEditPart) child).getFigure().translateToAbsolute(bounds);
			if (horizontal ? bounds.x >= getStartLocation().x : bounds.y >= getStartLocation().y) {
				beyond.add((EditPart) child);
			}
		}
		ChangeBoundsRequest request = new ChangeBoundsRequest(REQ_MOVE_CHILDREN);
		request.setEditParts(beyond);
		request.setMoveDelta(horizontal ? new Point(drag.width, 0) : new Point(0, drag.height));
		request.setLocation(getLocation());
		return beyond.isEmpty() ? null : diagram.getCommand(request);
	}
}
