/*
 * Turns a model element into a GEF connection whose figure, deletion, bendpoint editing, drop
 * target and double-click come from its IMFGraphConnectionConfig. Bendpoint edits never touch the
 * figure: each policy request parses the attribute, changes the point list and returns a
 * SetAttributeCommand carrying the new string. refreshVisuals parses that same attribute into the
 * routing constraint, so the attribute alone decides the route.
 */
package com.cyderex.commons.mf.ui.editors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.AbsoluteBendpoint;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.editpolicies.BendpointEditPolicy;
import org.eclipse.gef.editpolicies.ConnectionEditPolicy;
import org.eclipse.gef.editpolicies.ConnectionEndpointEditPolicy;
import org.eclipse.gef.editpolicies.SelectionHandlesEditPolicy;
import org.eclipse.gef.requests.BendpointRequest;
import org.eclipse.gef.requests.GroupRequest;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.editpolicies.IBorderFigureEditPolicy;
import com.cyderex.commons.mf.ui.figures.IMFFigure;
import com.cyderex.commons.mf.ui.figures.IPolylineConnectionFigure;

/**
 * The edit part of a model element drawn as a connection: figure and handlers from its
 * configuration; its bendpoints are kept in an attribute as "x1,y1,x2,y2,...".
 */
public class DefaultGraphicalConnectionEditPart extends AbstractConnectionEditPart implements
		IDefaultGraphicalBorderEditPart {

	private final IMFGraphConnectionConfig connConfig;

	public DefaultGraphicalConnectionEditPart(IMFGraphConnectionConfig connConfig) {
		this.connConfig = connConfig;
	}

	public IMFGraphConnectionConfig getConnectionConfig() {
		return connConfig;
	}

	public IMFElement getMFElement() {
		return (IMFElement) getModel();
	}

	/** The endpoints policy, which draws the highlight border along the connection. */
	public IBorderFigureEditPolicy getBorderFigureEditPolicy() {
		Object policy = getEditPolicy(EditPolicy.CONNECTION_ENDPOINTS_ROLE);
		return policy instanceof IBorderFigureEditPolicy ? (IBorderFigureEditPolicy) policy : null;
	}

	@Override
	protected IFigure createFigure() {
		IMFFigure figure = connConfig.createFigure();
		// A configured figure that is not a Connection cannot be routed or anchored, so a plain
		// polyline replaces it and the configured figure is dropped.
		return figure instanceof Connection ? figure : new PolylineConnection();
	}

	@Override
	protected void createEditPolicies() {
		// Installed in the endpoints role because getBorderFigureEditPolicy looks it up there.
		installEditPolicy(EditPolicy.CONNECTION_ENDPOINTS_ROLE, new BorderConnectionEndpointEditPolicy());
		installEditPolicy(EditPolicy.CONNECTION_ROLE, new ConnectionEditPolicy() {
			@Override
			protected Command getDeleteCommand(GroupRequest request) {
				// Deleting the connection deletes only its own model element.
				DeleteCommand command = new DeleteCommand(Collections.singletonList(getMFElement()));
				command.setEditPartViewer(getViewer());
				return command;
			}
		});
		// Editing needs both the flag and an attribute to write into; without the name
		// refreshVisuals also leaves the routing constraint alone.
		if (connConfig.isBendpointsEnabled() && connConfig.getBendpointsQualifiedName() != null) {
			installEditPolicy(EditPolicy.CONNECTION_BENDPOINTS_ROLE,
					createBendpointEditPolicy(connConfig.getBendpointsQualifiedName()));
		}
		// what the configuration takes dropped onto the connection (an operation splitting a flow)
		Object layout = connConfig.createLayoutEditPolicy();
		if (layout instanceof EditPolicy) {
			installEditPolicy(EditPolicy.LAYOUT_ROLE, (EditPolicy) layout);
		}
	}

	/** The endpoint handles, and as highlight border the connection figure's border line, wider and orange. */
	private static final class BorderConnectionEndpointEditPolicy extends ConnectionEndpointEditPolicy implements
			IBorderFigureEditPolicy {

		private IFigure borderFigure;

		public void addNewBorderFigure() {
			// Any earlier border is removed first, so repeated calls keep at most one feedback
			// figure.
			removeOldBorderFigure();
			if (getHostFigure() instanceof IPolylineConnectionFigure && getHost().getViewer() instanceof MFScrollingGraphicalViewer) {
				ZoomManager zoomManager = ((MFScrollingGraphicalViewer) getHost().getViewer()).getZoomManager();
				PolylineConnection border = ((IPolylineConnectionFigure) getHostFigure())
						.getBorderFigure(zoomManager == null ? 1 : zoomManager.getZoom());
				border.setLineWidth(border.getLineWidth() + 2);
				border.setForegroundColor(ColorConstants.orange);
				addFeedback(border);
				borderFigure = border;
			}
		}

		public void removeOldBorderFigure() {
			if (borderFigure != null) {
				removeFeedback(borderFigure);
				borderFigure = null;
			}
		}
	}

	/** Bendpoint editing that writes the points into the attribute. */
	protected SelectionHandlesEditPolicy createBendpointEditPolicy(final String bendpointsQName) {
		return new BendpointEditPolicy() {
			@Override
			protected Command getCreateBendpointCommand(BendpointRequest request) {
				List<Point> points = currentPoints();
				// An index past the end, e.g. 5 on a list of 3 points, appends instead of failing.
				points.add(Math.min(request.getIndex(), points.size()), toModel(request));
				return command(points);
			}

			@Override
			protected Command getMoveBendpointCommand(BendpointRequest request) {
				List<Point> points = currentPoints();
				// An index the attribute has no point for yields no command, so GEF cannot execute
				// the request.
				if (request.getIndex() >= points.size()) {
					return null;
				}
				points.set(request.getIndex(), toModel(request));
				return command(points);
			}

			@Override
			protected Command getDeleteBendpointCommand(BendpointRequest request) {
				List<Point> points = currentPoints();
				if (request.getIndex() >= points.size()) {
					return null;
				}
				points.remove(request.getIndex());
				return command(points);
			}

			private Point toModel(BendpointRequest request) {
				Point point = request.getLocation().getCopy();
				// The request location is absolute; translating a copy into the connection's
				// coordinates stores points free of zoom and scrolling, the space
				// refreshBendpoints reads them back in as AbsoluteBendpoints.
				getConnection().translateToRelative(point);
				return point;
			}

			private List<Point> currentPoints() {
				return parseBendpoints(getMFElement().valueOf("@" + bendpointsQName));
			}

			private Command command(List<Point> points) {
				StringBuilder value = new StringBuilder();
				for (Point point : points) {
					if (value.length() > 0) {
						value.append(',');
					}
					value.append(point.x).append(',').append(point.y);
				}
				// Points (10,20) and (30,40) become "10,20,30,40"; an empty list passes null
				// instead of an empty string.
				return new SetAttributeCommand(getMFElement(), bendpointsQName,
						value.length() == 0 ? null : value.toString(), getMFElement().getModelId(), getViewer());
			}
		};
	}

	/**
	 * Splits on commas with any surrounding whitespace and pairs the numbers: " 1, 2 ,3,4 " gives
	 * (1,2),(3,4), a trailing odd number as in "1,2,3" is dropped, and any non-integer token such
	 * as "1.5" empties the whole list rather than keeping the points before it.
	 */
	static List<Point> parseBendpoints(String value) {
		List<Point> points = new ArrayList<Point>();
		if (value == null || value.trim().length() == 0) {
			return points;
		}
		String[] numbers = value.trim().split("\\s*,\\s*");
		for (int i = 0; i + 1 < numbers.length; i += 2) {
			try {
				points.add(new Point(Integer.parseInt(numbers[i]), Integer.parseInt(numbers[i + 1])));
			} catch (NumberFormatException e) {
				return new ArrayList<Point>();
			}
		}
		return points;
	}

	/** Routes the connection through the points of the attribute value. */
	protected void refreshBendpoints(String value) {
		List<AbsoluteBendpoint> bendpoints = new ArrayList<AbsoluteBendpoint>();
		for (Point point : parseBendpoints(value)) {
			bendpoints.add(new AbsoluteBendpoint(point));
		}
		// An empty list still replaces the previous constraint, so removing the last bendpoint
		// clears the old route points.
		getConnectionFigure().setRoutingConstraint(bendpoints);
	}

	@Override
	protected void refreshVisuals() {
		// Skipped until the model is an IMFElement, since getMFElement casts.
		if (!(getModel() instanceof IMFElement)) {
			return;
		}
		if (getFigure() instanceof IMFFigure) {
			((IMFFigure) getFigure()).update(getMFElement(), (GraphicalViewer) getViewer());
		}
		if (connConfig.getBendpointsQualifiedName() != null) {
			refreshBendpoints(getMFElement().valueOf("@" + connConfig.getBendpointsQualifiedName()));
		}
	}

	@Override
	public void performRequest(Request request) {
		if (RequestConstants.REQ_OPEN.equals(request.getType()) && connConfig.getDoubleClickHandler() != null) {
			// A double-click goes to the configured handler with an empty request object; every
			// other request, and a double-click with no handler, falls to GEF's default.
			connConfig.getDoubleClickHandler().handleDoubleClick(this, new IMFDoubleClickHandler.IGraphConnectionRequest() {
			});
		} else {
			super.performRequest(request);
		}
	}
}
