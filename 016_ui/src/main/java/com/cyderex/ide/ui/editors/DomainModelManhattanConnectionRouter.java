/*
 * Routes Manhattan connections in domain model diagrams. It hands the ordering of connections that
 * share an anchor ray to DomainModelManhattanConnectionsSorter. It trims the candidate source and
 * target lists to connections that share this connection's endpoint or its anchor pair. When both
 * anchors are ManhattanNodeAnchors, endpoints are placed at the centre of the corridor where the
 * two figures' projections overlap, or at fixed offsets for self-loops. Self-loops are drawn as
 * fixed-shape polylines, staggered by the gap; every other connection goes through the base
 * router.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.ui.editors.MFManhattanConnectionRouter;
import com.cyderex.commons.mf.ui.editors.ManhattanNodeAnchor;
import com.cyderex.commons.mf.ui.figures.FigureHelper;
import com.cyderex.commons.mf.ui.figures.IManhattanConnection;
import com.cyderex.ide.ui.figures.DomainModelNodeManhattanRaysProvider;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.Rectangle;

public final class DomainModelManhattanConnectionRouter extends WebMLManhattanConnectionRouter {

	public DomainModelManhattanConnectionRouter() {
		super(20);
	}

	protected int getAdjustingValue() {
		return getGap();
	}

	@Override
	public void sort(List<IManhattanConnection> list, MFManhattanConnectionRouter.AnchorRay srcAnchorRay, Collection<IManhattanConnection> sourceConnectionsForThisAnchorRay,
			Map<IManhattanConnection, MFManhattanConnectionRouter.AnchorRay> srcAnchorRayByConnection, Map<IManhattanConnection, MFManhattanConnectionRouter.AnchorRay> tgxAnchorRayByConnection) {

		DomainModelManhattanConnectionsSorter.sort(list, srcAnchorRay, sourceConnectionsForThisAnchorRay, srcAnchorRayByConnection,
				tgxAnchorRayByConnection);

	}

	@Override
	protected int getInteractions() {
		return 2;
	}

	@Override
	protected void filterSourceConnections(List<IManhattanConnection> sourceConnections, IManhattanConnection connection) {
		// Anchors go into a set so direction is ignored: a connection A→B and one B→A give equal
		// sets and are always kept, as is the connection itself.
		Set<ConnectionAnchor> anchors = Sets.newHashSet(connection.getSourceAnchor(), connection.getTargetAnchor());
		Point point = getStartPoint(connection);
		Iterator<IManhattanConnection> i = sourceConnections.iterator();
		while (i.hasNext()) {
			IManhattanConnection c = i.next();
			Set<ConnectionAnchor> otherAnchors = Sets.newHashSet(c.getSourceAnchor(), c.getTargetAnchor());
			if (anchors.equals(otherAnchors)) {
				continue;
			}
			Point otherStart = getStartPoint(c);
			Point otherEnd = getEndPoint(c);
			// A connection is dropped only if neither its start nor its end lands exactly on this
			// connection's start point; for example, a start at (40,10) keeps a connection ending
			// at (40,10).
			if (!point.equals(otherStart) && !point.equals(otherEnd)) {
				i.remove();
			}
		}
	}

	@Override
	protected void filterTargetConnections(List<IManhattanConnection> targetConnections, IManhattanConnection connection) {
		Set<ConnectionAnchor> anchors = Sets.newHashSet(connection.getSourceAnchor(), connection.getTargetAnchor());
		// Same test as the source filter, but measured against this connection's end point.
		Point point = getEndPoint(connection);
		Iterator<IManhattanConnection> i = targetConnections.iterator();
		while (i.hasNext()) {
			IManhattanConnection c = i.next();
			Set<ConnectionAnchor> otherAnchors = Sets.newHashSet(c.getSourceAnchor(), c.getTargetAnchor());
			if (anchors.equals(otherAnchors)) {
				continue;
			}
			Point otherStart = getStartPoint(c);
			Point otherEnd = getEndPoint(c);
			if (!point.equals(otherStart) && !point.equals(otherEnd)) {
				i.remove();
			}
		}
	}

	protected Point getStartPoint(Connection connection) {
		ConnectionAnchor sourceAnchor = connection.getSourceAnchor();
		ConnectionAnchor targetAnchor = connection.getTargetAnchor();
		
		Point location = null;
		// The corridor-based location is tried first; null means the figures have no usable
		// corridor, so the plain anchor location is used instead.
		if (sourceAnchor instanceof ManhattanNodeAnchor && targetAnchor instanceof ManhattanNodeAnchor) {
			location = computeLocation((ManhattanNodeAnchor) sourceAnchor, (ManhattanNodeAnchor) targetAnchor, connection, true);
		}
		if (location == null) {
			Point reference = connection.getTargetAnchor().getReferencePoint();
			if (sourceAnchor instanceof ManhattanNodeAnchor) {
				ManhattanNodeAnchor manhattanNodeAnchor = (ManhattanNodeAnchor) sourceAnchor;
				location = manhattanNodeAnchor.getLocation(reference, connection);
			} else {
				location = sourceAnchor.getLocation(reference);
			}
		}
		// The coordinates are copied into a fresh PrecisionPoint, so callers do not get the
		// anchor's own point object.
		return new PrecisionPoint().setLocation(location);
	}
	
	protected Point getEndPoint(Connection connection) {
		ConnectionAnchor sourceAnchor = connection.getSourceAnchor();
		ConnectionAnchor targetAnchor = connection.getTargetAnchor();
		
		Point location = null;
		if (sourceAnchor instanceof ManhattanNodeAnchor && targetAnchor instanceof ManhattanNodeAnchor) {
			// The anchors are passed swapped, with starting false, so computeLocation adjusts the
			// target end and uses the self-loop rule for end points.
			location = computeLocation((ManhattanNodeAnchor) targetAnchor, (ManhattanNodeAnchor) sourceAnchor, connection, false);
		}
		if (location == null) {
			Point reference = connection.getSourceAnchor().getReferencePoint();
			if (targetAnchor instanceof ManhattanNodeAnchor) {
				ManhattanNodeAnchor manhattanNodeAnchor = (ManhattanNodeAnchor) targetAnchor;
				location = manhattanNodeAnchor.getLocation(reference, connection);
			} else {
				location = targetAnchor.getLocation(reference);
			}
		}
		return new PrecisionPoint().setLocation(location);
	}
	
	/**
	 * The first anchor is the end being placed. Its location is moved into owner-relative
	 * coordinates so it can be compared with getBounds. One coordinate is snapped to the corridor
	 * or loop offset, and the point is converted back to absolute.
	 */
	private static Point computeLocation( ManhattanNodeAnchor sourceAnchor, ManhattanNodeAnchor targetAnchor, Connection connection, boolean starting) {
		Point reference = targetAnchor.getReferencePoint();
		Point location = sourceAnchor.getLocation(reference, connection);
		sourceAnchor.getOwner().translateToRelative(location);

		IFigure srcFigure = sourceAnchor.getOwner();
		IFigure tgxFigure = targetAnchor.getOwner();

		Rectangle src = srcFigure.getBounds();
		Rectangle tgx = tgxFigure.getBounds();

		if (srcFigure == tgxFigure) {
			// self-loop
			if (starting) {
				// On a self-loop the start drops to 30 below the top edge and keeps its x. The end
				// moves to 30 left of the right edge and keeps its y.
				location.y = src.y + 30;
			} else {
				location.x = src.right() - 30;
			}
		} else {
			ProjectionIntersection projectionIntersection = ProjectionIntersection.of(src, tgx);
			if (projectionIntersection == null) {
				return null;
			}
			// When horizontal is true the value is an x coordinate (a vertical corridor);
			// otherwise it is a y coordinate.
			if (projectionIntersection.horizontal) {
				location.x = projectionIntersection.value;
			} else {
				location.y = projectionIntersection.value;
			}
		}

		sourceAnchor.getOwner().translateToAbsolute(location);

		return location;
	}

	/**
	 * Holds the result of the corridor search: one coordinate and a flag saying whether it is an x
	 * (true) or a y (false).
	 */
	public static final class ProjectionIntersection {

		private static final int SHRINKED_MARGIN = 10;

		public final int value;
		public final boolean horizontal;

		public static ProjectionIntersection of(Rectangle src, Rectangle tgx) {
			
			// Both bounds shrink by 10 on every side; for example, (0,0,100,60) becomes
			// (10,10,80,40).
			Rectangle srcShrunk = src.getCopy().shrink(SHRINKED_MARGIN, SHRINKED_MARGIN);
			Rectangle tgxShrunk = tgx.getCopy().shrink(SHRINKED_MARGIN, SHRINKED_MARGIN);
			
			// Figures whose shrunk bounds still overlap have no corridor between them.
			if (srcShrunk.intersects(tgxShrunk)) {
				return null;
			}
			
			Rectangle projectionHorizontalA = DomainModelNodeManhattanRaysProvider.createProjection(srcShrunk, true);
			Rectangle projectionVerticalA = DomainModelNodeManhattanRaysProvider.createProjection(srcShrunk, false);
			Rectangle projectionHorizontalB = DomainModelNodeManhattanRaysProvider.createProjection(tgxShrunk, true);
			Rectangle projectionVerticalB = DomainModelNodeManhattanRaysProvider.createProjection(tgxShrunk, false);
			Rectangle horizontalIntersection = projectionHorizontalA.intersect(projectionHorizontalB);

			// horizontal corridor
			if (horizontalIntersection.height > 0) {
				int minHeight = Math.min(srcShrunk.height, tgxShrunk.height);
				if (minHeight > SHRINKED_MARGIN) {
					// The centre y of the overlapping band becomes the shared y for the endpoint.
					return new ProjectionIntersection(horizontalIntersection.getCenter().y, false);
				} else {
					return null;
				}
			}
			
			Rectangle verticalIntersection = projectionVerticalA.intersect(projectionVerticalB);

			// vertical corridor
			if (verticalIntersection.width > 0) {
				int minWidth = Math.min(srcShrunk.width, tgxShrunk.width);
				if (minWidth > SHRINKED_MARGIN) {
					return new ProjectionIntersection(verticalIntersection.getCenter().x, true);
				} else {
					return null;
				}
			}
			
			return null;
		}
		private ProjectionIntersection(int value, boolean horizontal) {
			super();
			this.value = value;
			this.horizontal = horizontal;
		}
	}

	
	@Override
	protected void processPositions(Point start,
				Point end, List<Integer> positions, boolean horizontal,
				IManhattanConnection conn) {
		SortedConnectionsFamily sourceFamily = getFamily(conn, true);		
		SortedConnectionsFamily targetFamily = getFamily(conn, false);
		ConnectionAnchor anchorA = conn.getSourceAnchor();
		ConnectionAnchor anchorB = conn.getTargetAnchor();
		IFigure figureA = anchorA != null ? anchorA.getOwner() : null;
		IFigure figureB = anchorB != null ? anchorB.getOwner() : null;
		// Only self-loops take this path, and only when the router has sorted families for both
		// ends of the connection.
		if (figureA == figureB && sourceFamily != null && targetFamily != null) {
			List<IManhattanConnection> sourceConnections = Lists.newArrayList(sourceFamily.connections);
			// Positions are counted among loop connections only, so other connections in the same
			// family do not shift the loops.
			removeNonLoops(sourceConnections);
			int sourcePos = sourceConnections.indexOf(conn);
			List<IManhattanConnection> targetConnections = Lists.newArrayList(targetFamily.connections);
			removeNonLoops(targetConnections);
			int targetPos = targetConnections.indexOf(conn);
			int targetConnSize = targetConnections.size();
			PointList points = new PointList();
			// The start moves down one gap per earlier loop. The end moves left one gap per later
			// loop, so with three loops the first in target order ends two gaps left of end.x.
			Point firstPoint = new Point(start.x, start.y + getGap() * sourcePos);
			Point lastPoint = new Point(end.x - getGap() * (targetConnSize - (targetPos + 1)), end.y);
			int deltaX = Math.abs(firstPoint.x - lastPoint.x);
			int deltaY = Math.abs(firstPoint.y - lastPoint.y);
			points.addPoint(firstPoint);
			// Horizontal loops go right by deltaX, then up by twice deltaY, then across to the
			// end's x. Vertical loops go up by deltaY, then right by twice deltaX, then to the
			// end's y.
			if (horizontal) {
				points.addPoint(new Point(firstPoint.x + deltaX, firstPoint.y));
				points.addPoint(new Point(firstPoint.x + deltaX, firstPoint.y - deltaY*2));
				points.addPoint(new Point(lastPoint.x, firstPoint.y - deltaY*2));
			} else {
				points.addPoint(new Point(firstPoint.x, firstPoint.y - deltaY));
				points.addPoint(new Point(firstPoint.x + deltaX*2, firstPoint.y - deltaY));
				points.addPoint(new Point(firstPoint.x + deltaX*2, lastPoint.y));
			}
			points.addPoint(lastPoint);
			// The points are set here and the method returns, so the base router never repositions
			// loops.
			conn.setPoints(points);
			return;
		}
		super.processPositions(start, end, positions, horizontal, conn);
	}
	
	private static void removeNonLoops(List<IManhattanConnection> connections) {
		Iterator<IManhattanConnection> i = connections.iterator();
		while (i.hasNext()) {
			IManhattanConnection conn = i.next();
			if (!FigureHelper.isLoopConnection(conn)) {
				i.remove();
			}
		}
	}
	
}
