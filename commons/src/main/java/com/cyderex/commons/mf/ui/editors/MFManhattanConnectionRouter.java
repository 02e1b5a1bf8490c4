/*
 * Computes orthogonal routes for draw2d connections and caches a sorted family for each end of
 * each connection. A family holds the connections that leave the same node in the same direction.
 * route records the connection, rebuilds both of its families, and shifts each end along the node
 * side by its rank in its family. It then joins the two ends with alternating horizontal and
 * vertical segments. Connections that are not IManhattanConnection, or that lack an anchor, get a
 * straight two-point line. invalidate drops every cached family, and remove also revalidates the
 * other connections on the same nodes so their spreading is recomputed.
 */
package com.cyderex.commons.mf.ui.editors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Ray;
import org.eclipse.draw2d.geometry.Rectangle;

import com.cyderex.commons.mf.ui.figures.IManhattanConnection;

/**
 * Routes connections with horizontal and vertical segments only. The connections that leave (or enter) the same node
 * side form a family: they are sorted ({@link #sort}) and spread along the side, {@link #getGap()} apart. The middle
 * segments follow the {@link ManhattanConstraint} of the connection when it has one.
 */
public class MFManhattanConnectionRouter extends MFConnectionRouter {

	/** An anchor with the direction connections use there. */
	public static final class AnchorRay {
		public final ConnectionAnchor anchor;
		public final Ray ray;

		public AnchorRay(ConnectionAnchor anchor, Ray ray) {
			this.anchor = anchor;
			this.ray = ray;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof AnchorRay)) {
				return false;
			}
			AnchorRay other = (AnchorRay) obj;
			// Anchors compare by identity and rays by value, and hashCode mirrors this with
			// identityHashCode, so two distinct anchor objects at the same place are never equal.
			return other.anchor == anchor && other.ray.equals(ray);
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(anchor) * 31 + ray.hashCode();
		}
	}

	/** The connections sharing an anchor ray, in their order along the side. */
	public static final class SortedConnectionsFamily {
		public final AnchorRay anchorRay;
		public final List<IManhattanConnection> connections;

		public SortedConnectionsFamily(AnchorRay anchorRay, List<IManhattanConnection> connections) {
			this.anchorRay = anchorRay;
			this.connections = connections;
		}
	}

	private final int fGap;
	/**
	 * Every routed connection that has not been removed; the insertion order fixes the order in
	 * which family members are collected.
	 */
	private final Set<Connection> fConnections = new LinkedHashSet<Connection>();
	/**
	 * Holds only non-null constraints, see setConstraint.
	 */
	private final Map<Connection, Object> fConstraints = new HashMap<Connection, Object>();
	/**
	 * Keyed by the connection being routed; each routed connection gets its own family list.
	 */
	private final Map<IManhattanConnection, SortedConnectionsFamily> fSourceFamilies = new HashMap<IManhattanConnection, SortedConnectionsFamily>();
	private final Map<IManhattanConnection, SortedConnectionsFamily> fTargetFamilies = new HashMap<IManhattanConnection, SortedConnectionsFamily>();

	public MFManhattanConnectionRouter() {
		// Neighbouring ends on a side are 10 apart by default.
		this(10);
	}

	public MFManhattanConnectionRouter(int gap) {
		fGap = gap;
	}

	protected int getGap() {
		return fGap;
	}

	/** How many routing passes a connection gets (a family's order depends on the routes of the others). */
	protected int getInteractions() {
		return 1;
	}

	@Override
	public Object getConstraint(Connection connection) {
		return fConstraints.get(connection);
	}

	@Override
	public void setConstraint(Connection connection, Object constraint) {
		if (constraint == null) {
			fConstraints.remove(connection);
		} else {
			fConstraints.put(connection, constraint);
		}
	}

	@Override
	public void remove(Connection connection) {
		fConnections.remove(connection);
		fConstraints.remove(connection);
		fSourceFamilies.remove(connection);
		fTargetFamilies.remove(connection);
		invalidateOthers(connection);
	}

	@Override
	public void invalidate(Connection connection) {
		// Clears the families of all connections, not only this one, because one change shifts the
		// places of its neighbours; they are rebuilt on the next route.
		fSourceFamilies.clear();
		fTargetFamilies.clear();
	}

	/** The family the connection belongs to at its source (or target) end, null when not routed yet. */
	protected SortedConnectionsFamily getFamily(IManhattanConnection connection, boolean source) {
		return source ? fSourceFamilies.get(connection) : fTargetFamilies.get(connection);
	}

	/** Removes from a source family the connections that must not share the side with this one (all stay by default). */
	protected void filterSourceConnections(List<IManhattanConnection> sourceConnections, IManhattanConnection connection) {
	}

	protected void filterTargetConnections(List<IManhattanConnection> targetConnections, IManhattanConnection connection) {
	}

	/**
	 * Orders the connections of one anchor ray along its side: by the coordinate of their other end, so that they do
	 * not cross near the node.
	 */
	public void sort(List<IManhattanConnection> list, final AnchorRay srcAnchorRay,
			final Collection<IManhattanConnection> sourceConnectionsForThisAnchorRay,
			Map<IManhattanConnection, AnchorRay> srcAnchorRayByConnection,
			Map<IManhattanConnection, AnchorRay> tgxAnchorRayByConnection) {
		// A horizontal ray leaves a left or right side, so its ends line up vertically and are
		// ordered by y; a vertical ray orders by x. Example: a ray pointing right with other ends
		// at y=40 and y=10 gives the order 10, 40.
		final boolean horizontalSide = !srcAnchorRay.ray.isHorizontal();
		Collections.sort(list, new Comparator<IManhattanConnection>() {
			@Override
			public int compare(IManhattanConnection c1, IManhattanConnection c2) {
				// Integer.compare avoids the overflow of a subtraction; equal coordinates keep
				// their current order because Collections.sort is stable.
				return Integer.compare(otherEnd(c1), otherEnd(c2));
			}

			private int otherEnd(IManhattanConnection c) {
				// Connections that start on this anchor ray are compared by their target's
				// reference point; the ones that end here are compared by their source's.
				boolean starting = sourceConnectionsForThisAnchorRay.contains(c);
				ConnectionAnchor other = starting ? c.getTargetAnchor() : c.getSourceAnchor();
				Point p = other.getReferencePoint();
				return horizontalSide ? p.x : p.y;
			}
		});
	}

	@Override
	public void route(Connection connection) {
		fConnections.add(connection);
		// Fallback for connections this router cannot spread.
		if (!(connection instanceof IManhattanConnection) || connection.getSourceAnchor() == null
				|| connection.getTargetAnchor() == null) {
			PointList points = connection.getPoints();
			points.removeAllPoints();
			// Copies keep the translation to relative coordinates from changing the points that
			// were returned.
			Point start = getStartPoint(connection).getCopy();
			Point end = getEndPoint(connection).getCopy();
			connection.translateToRelative(start);
			connection.translateToRelative(end);
			points.addPoint(start);
			points.addPoint(end);
			connection.setPoints(points);
			return;
		}
		IManhattanConnection conn = (IManhattanConnection) connection;
		// At least one pass runs even if getInteractions returns zero or less; each pass rebuilds
		// both families of this connection.
		for (int i = 0; i < Math.max(1, getInteractions()); i++) {
			computeFamily(conn, true);
			computeFamily(conn, false);
		}
		Ray srcRay = rayOf(conn, true);
		Ray tgxRay = rayOf(conn, false);
		// Ends are spread in absolute coordinates and only then turned into relative ones.
		Point start = spread(conn, true, anchorLocation(conn, true), srcRay);
		Point end = spread(conn, false, anchorLocation(conn, false), tgxRay);
		connection.translateToRelative(start);
		connection.translateToRelative(end);
		// The first segment runs along the axis of the source ray.
		boolean horizontal = srcRay.isHorizontal();
		List<Integer> positions = new ArrayList<Integer>();
		Object constraint = getConstraint(connection);
		// A non-empty ManhattanConstraint supplies every middle position. Otherwise a middle
		// position is added only when both rays share an axis, and perpendicular rays give a
		// single bend. Example: start (0,0), end (100,50), both rays horizontal: position 50 gives
		// (0,0), (50,0), (50,50), (100,50).
		if (constraint instanceof ManhattanConstraint && !((ManhattanConstraint) constraint).isEmpty()) {
			positions.addAll(((ManhattanConstraint) constraint).getPositions());
		} else if (horizontal == tgxRay.isHorizontal()) {
			// same axis at both ends: one middle segment half way
			positions.add(horizontal ? (start.x + end.x) / 2 : (start.y + end.y) / 2);
		}
		processPositions(start, end, positions, horizontal, conn);
	}

	/** Lays the connection out through the positions of its middle segments (coordinates relative to the connection). */
	protected void processPositions(Point start, Point end, List<Integer> positions, boolean horizontal,
			IManhattanConnection conn) {
		PointList points = new PointList();
		points.addPoint(start);
		Point current = start.getCopy();
		boolean h = horizontal;
		// Each position sets the coordinate along the current direction, which then flips, so
		// consecutive points differ in one coordinate only.
		for (Integer position : positions) {
			current = h ? new Point(position.intValue(), current.y) : new Point(current.x, position.intValue());
			addPoint(points, current);
			h = !h;
		}
		// The last bend moves the remaining axis to the end's coordinate before the end point
		// itself is added.
		addPoint(points, h ? new Point(end.x, current.y) : new Point(current.x, end.y));
		addPoint(points, end);
		conn.setPoints(points);
	}

	private static void addPoint(PointList points, Point p) {
		// Skips a point equal to the previous one. This happens when a position equals the current
		// coordinate, or when the end already lies on the current line.
		if (points.size() == 0 || !points.getLastPoint().equals(p)) {
			points.addPoint(p);
		}
	}

	private Point anchorLocation(Connection conn, boolean source) {
		ConnectionAnchor anchor = source ? conn.getSourceAnchor() : conn.getTargetAnchor();
		ConnectionAnchor other = source ? conn.getTargetAnchor() : conn.getSourceAnchor();
		// Either kind of anchor places the end by looking towards the other end's reference point;
		// a ManhattanNodeAnchor is also given the connection.
		Point reference = other.getReferencePoint();
		if (anchor instanceof ManhattanNodeAnchor) {
			// A copy, so spread can move the point in place.
			return ((ManhattanNodeAnchor) anchor).getLocation(reference, conn).getCopy();
		}
		return anchor.getLocation(reference).getCopy();
	}

	private Ray rayOf(Connection conn, boolean source) {
		ConnectionAnchor anchor = source ? conn.getSourceAnchor() : conn.getTargetAnchor();
		if (anchor instanceof ManhattanNodeAnchor) {
			return ((ManhattanNodeAnchor) anchor).getRay(conn);
		}
		Point a = anchor.getReferencePoint();
		Point b = (source ? conn.getTargetAnchor() : conn.getSourceAnchor()).getReferencePoint();
		// For other anchors the ray comes from a zero-size box at the anchor's reference point,
		// aimed at the other end.
		return ManhattanRayHelper.getRayTowards(new Rectangle(a, a), b);
	}

	/** Moves an end along its node side by its place in its family. */
	private Point spread(IManhattanConnection conn, boolean source, Point location, Ray ray) {
		SortedConnectionsFamily family = getFamily(conn, source);
		// An end that is alone on its side, or that has no family yet, stays where the anchor put
		// it.
		if (family == null || family.connections.size() < 2) {
			return location;
		}
		int index = family.connections.indexOf(conn);
		// Centres the family on the anchor point: the rank minus half the last index, times the
		// gap. Example: with 3 connections and a gap of 10, indexes 0, 1, 2 give -10, 0, 10; with
		// 2 connections the offsets are -5 and 5.
		int offset = (int) Math.round((index - (family.connections.size() - 1) / 2.0) * fGap);
		ConnectionAnchor anchor = source ? conn.getSourceAnchor() : conn.getTargetAnchor();
		Rectangle box = anchor instanceof ManhattanNodeAnchor ? ((ManhattanNodeAnchor) anchor).getAbsoluteBox() : null;
		// A horizontal ray leaves a vertical side, so the end moves along y, clamped to the node
		// box so it stays on that side.
		if (ray.isHorizontal()) {
			location.y += offset;
			if (box != null) {
				location.y = Math.max(box.y, Math.min(box.bottom(), location.y));
			}
		} else {
			location.x += offset;
			if (box != null) {
				location.x = Math.max(box.x, Math.min(box.right(), location.x));
			}
		}
		return location;
	}

	private void computeFamily(IManhattanConnection conn, boolean source) {
		ConnectionAnchor anchor = source ? conn.getSourceAnchor() : conn.getTargetAnchor();
		Ray ray = rayOf(conn, source);
		// The family is identified by this end's own anchor and ray.
		AnchorRay anchorRay = new AnchorRay(anchor, ray);
		Map<IManhattanConnection, AnchorRay> srcRays = new HashMap<IManhattanConnection, AnchorRay>();
		Map<IManhattanConnection, AnchorRay> tgxRays = new HashMap<IManhattanConnection, AnchorRay>();
		List<IManhattanConnection> members = new ArrayList<IManhattanConnection>();
		Set<IManhattanConnection> starting = new LinkedHashSet<IManhattanConnection>();
		for (Connection c : fConnections) {
			if (!(c instanceof IManhattanConnection) || c.getSourceAnchor() == null || c.getTargetAnchor() == null) {
				continue;
			}
			IManhattanConnection mc = (IManhattanConnection) c;
			// an anchor's connections of either end share the node side
			boolean atSource = sameNode(c.getSourceAnchor(), anchor);
			boolean atTarget = sameNode(c.getTargetAnchor(), anchor);
			// A connection whose source matches counts as starting here even if its target also
			// matches; only starting ones are sorted by their target end.
			if (atSource && rayOf(c, true).equals(ray)) {
				members.add(mc);
				starting.add(mc);
			} else if (atTarget && rayOf(c, false).equals(ray)) {
				members.add(mc);
			} else {
				continue;
			}
			srcRays.put(mc, new AnchorRay(c.getSourceAnchor(), rayOf(c, true)));
			tgxRays.put(mc, new AnchorRay(c.getTargetAnchor(), rayOf(c, false)));
		}
		// Keeps the routed connection in its own family list, where spread looks up its rank.
		if (!members.contains(conn)) {
			members.add(conn);
		}
		// The filter hooks run before sorting, so they decide membership only, not order.
		if (source) {
			filterSourceConnections(members, conn);
		} else {
			filterTargetConnections(members, conn);
		}
		sort(members, anchorRay, starting, srcRays, tgxRays);
		(source ? fSourceFamilies : fTargetFamilies).put(conn, new SortedConnectionsFamily(anchorRay, members));
	}

	private static boolean sameNode(ConnectionAnchor a, ConnectionAnchor b) {
		// Anchors without an owner match only themselves.
		return a == b || (a != null && b != null && a.getOwner() != null && a.getOwner() == b.getOwner());
	}

	/** The other connections of the same nodes move when one is removed. */
	private void invalidateOthers(Connection connection) {
		// Loops over a copy, so the loop is unaffected if revalidation changes the set.
		for (Connection c : new ArrayList<Connection>(fConnections)) {
			if (c != connection && c.getSourceAnchor() != null && c.getTargetAnchor() != null
					&& (sharesNode(c, connection))) {
				c.revalidate();
			}
		}
	}

	private static boolean sharesNode(Connection a, Connection b) {
		// A match between any of the four anchor pairs counts as a shared node.
		ConnectionAnchor[] as = { a.getSourceAnchor(), a.getTargetAnchor() };
		ConnectionAnchor[] bs = { b.getSourceAnchor(), b.getTargetAnchor() };
		for (ConnectionAnchor x : as) {
			for (ConnectionAnchor y : bs) {
				if (sameNode(x, y)) {
					return true;
				}
			}
		}
		return false;
	}
}
