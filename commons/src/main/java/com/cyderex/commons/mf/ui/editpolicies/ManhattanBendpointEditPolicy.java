/*
 * Lets the user shift the middle segments of a Manhattan-routed connection, with one handle per
 * middle segment. Both feedback and command are built by computeConstraint, which lists each
 * middle segment's position with the dragged one replaced by the pointer's. During a drag, the
 * connection's routing constraint is swapped for that list and restored when feedback is erased.
 * The command stores the list's text value in the bendpoints attribute of the connection's
 * element.
 */
package com.cyderex.commons.mf.ui.editpolicies;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.SelectionHandlesEditPolicy;
import org.eclipse.gef.handles.BendpointCreationHandle;
import org.eclipse.gef.requests.BendpointRequest;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.editors.DefaultGraphicalConnectionEditPart;
import com.cyderex.commons.mf.ui.editors.ManhattanConstraint;

/**
 * Editing of a Manhattan connection's route: every middle segment has a handle that drags it sideways; the positions
 * of the middle segments are written (as a {@link ManhattanConstraint} value) into the bendpoints attribute.
 */
public class ManhattanBendpointEditPolicy extends SelectionHandlesEditPolicy {

	/** The handle of one middle segment. */
	public static class ManhattanBendpointCreationHandle extends BendpointCreationHandle {
		public ManhattanBendpointCreationHandle(ConnectionEditPart owner, int index) {
			super(owner, index);
		}
	}

	/**
	 * Qualified name of the attribute the command writes.
	 */
	private final String fBendpointsQName;
	/**
	 * Routing constraint saved at the first feedback of a drag; fShowingFeedback tells whether it
	 * is held.
	 */
	private Object fOriginalConstraint;
	private boolean fShowingFeedback;

	public ManhattanBendpointEditPolicy(String bendpointsQName) {
		fBendpointsQName = bendpointsQName;
	}

	protected Connection getConnection() {
		return (Connection) ((ConnectionEditPart) getHost()).getFigure();
	}

	@Override
	protected List<ManhattanBendpointCreationHandle> createSelectionHandles() {
		List<ManhattanBendpointCreationHandle> handles = new ArrayList<ManhattanBendpointCreationHandle>();
		PointList points = getConnection().getPoints();
		// Middle segments run from point i to i + 1 for i from 1 to size minus 3, leaving out the
		// first and last segment. A route of 3 points or fewer gets no handle.
		for (int i = 1; i < points.size() - 2; i++) {
			handles.add(new ManhattanBendpointCreationHandle((ConnectionEditPart) getHost(), i));
		}
		return handles;
	}

	@Override
	public Command getCommand(Request request) {
		if (RequestConstants.REQ_CREATE_BENDPOINT.equals(request.getType())
				|| RequestConstants.REQ_MOVE_BENDPOINT.equals(request.getType())) {
			// Only create and move bendpoint requests produce a command; any other request gets
			// null.
			ManhattanConstraint constraint = computeConstraint((BendpointRequest) request);
			if (constraint == null || !(getHost() instanceof DefaultGraphicalConnectionEditPart)) {
				return null;
			}
			IMFElement element = ((DefaultGraphicalConnectionEditPart) getHost()).getMFElement();
			return new SetAttributeCommand(element, fBendpointsQName, constraint.toValue(), element.getModelId(),
					getHost().getViewer());
		}
		return null;
	}

	@Override
	public void showSourceFeedback(Request request) {
		if (RequestConstants.REQ_CREATE_BENDPOINT.equals(request.getType())
				|| RequestConstants.REQ_MOVE_BENDPOINT.equals(request.getType())) {
			if (!fShowingFeedback) {
				fOriginalConstraint = getConnection().getRoutingConstraint();
				fShowingFeedback = true;
			}
			// Each update first restores the saved constraint and reroutes, so the points read by
			// computeConstraint are those of the route before the drag, not those of the previous
			// feedback.
			getConnection().setRoutingConstraint(fOriginalConstraint);
			getConnection().getConnectionRouter().route(getConnection());
			ManhattanConstraint constraint = computeConstraint((BendpointRequest) request);
			if (constraint != null) {
				getConnection().setRoutingConstraint(constraint);
			}
		}
	}

	@Override
	public void eraseSourceFeedback(Request request) {
		if (fShowingFeedback) {
			fShowingFeedback = false;
			getConnection().setRoutingConstraint(fOriginalConstraint);
			fOriginalConstraint = null;
		}
	}

	/** The positions of the current middle segments with the dragged one moved to the request's location. */
	private ManhattanConstraint computeConstraint(BendpointRequest request) {
		PointList points = getConnection().getPoints();
		int segment = request.getIndex();
		// Only middle segments can be dragged; any other index gives null, so there is no feedback
		// and no command.
		if (segment < 1 || segment > points.size() - 3) {
			return null;
		}
		Point location = request.getLocation().getCopy();
		// The request's location is absolute; it is made relative to the connection to match its
		// points.
		getConnection().translateToRelative(location);
		List<Integer> positions = new ArrayList<Integer>();
		for (int i = 1; i < points.size() - 2; i++) {
			Point a = points.getPoint(i);
			Point b = points.getPoint(i + 1);
			// A vertical segment is placed by its x, a horizontal one by its y. Example: for
			// points (0,0), (50,0), (50,40), (100,40), (100,80), segment 1 is vertical at 50 and
			// segment 2 horizontal at 40; dragging segment 1 to (70,20) gives positions [70, 40].
			boolean vertical = a.x == b.x;
			if (i == segment) {
				positions.add(vertical ? location.x : location.y);
			} else {
				positions.add(vertical ? a.x : a.y);
			}
		}
		return new ManhattanConstraint(positions);
	}
}
