package com.cyderex.commons.mf.ui.editors;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Ray;
import org.eclipse.draw2d.geometry.Rectangle;

import com.cyderex.commons.mf.ui.figures.IMFFigure;

/**
 * Anchor of a node for Manhattan connections. A node has a source and a target anchor that know each other
 * ({@link #getOtherManhattanNodeAnchor()}); the side a connection uses comes from the node's {@link ManhattanRaysProvider}.
 */
public abstract class ManhattanNodeAnchor extends ChopboxAnchor {

	private final ManhattanRaysProvider fRaysProvider;
	private final boolean fSource;

	public ManhattanNodeAnchor(IFigure owner, ManhattanRaysProvider raysProvider, boolean isSource) {
		super(owner);
		fRaysProvider = raysProvider;
		fSource = isSource;
	}

	/** The anchor of the same node for the other end of connections. */
	public abstract ManhattanNodeAnchor getOtherManhattanNodeAnchor();

	public ManhattanRaysProvider getRaysProvider() {
		return fRaysProvider;
	}

	public boolean isSource() {
		return fSource;
	}

	/** The box of the node in absolute coordinates (for a box of the whole figure, the figure its border goes around). */
	public Rectangle getAbsoluteBox() {
		Rectangle box = getBox().getCopy();
		if (box.equals(getOwner().getBounds()) && getOwner() instanceof IMFFigure) {
			box = ((IMFFigure) getOwner()).getFigureForBorder().getBounds().getCopy();
		}
		getOwner().translateToAbsolute(box);
		return box;
	}

	/** Source and target anchor of a node are distinct anchors (the chopbox equality would mix them up). */
	@Override
	public boolean equals(Object obj) {
		return obj == this;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}

	/** The direction in which the connection leaves (source anchor) or enters (target anchor) this node. */
	public Ray getRay(Connection connection) {
		List<Connection> list = Collections.singletonList(connection);
		Ray ray = null;
		if (fSource) {
			if (fRaysProvider != null) {
				ray = fRaysProvider.computePreferredSourceRays(list, new HashMap<Connection, Double>()).get(connection);
			}
		} else {
			Map<Connection, Ray> sourceRays = new HashMap<Connection, Ray>();
			ConnectionAnchor source = connection.getSourceAnchor();
			if (source instanceof ManhattanNodeAnchor && source != this) {
				ManhattanRaysProvider sourceProvider = ((ManhattanNodeAnchor) source).getRaysProvider();
				if (sourceProvider != null) {
					sourceRays.putAll(sourceProvider.computePreferredSourceRays(list, new HashMap<Connection, Double>()));
				}
			}
			if (fRaysProvider != null) {
				ray = fRaysProvider.computePreferredTargetRays(list, sourceRays).get(connection);
			}
		}
		if (ray == null) {
			ConnectionAnchor other = fSource ? connection.getTargetAnchor() : connection.getSourceAnchor();
			Point ref = other != null ? other.getReferencePoint() : getReferencePoint();
			ray = ManhattanRayHelper.getRayTowards(getAbsoluteBox(), ref);
		}
		return ray;
	}

	/** The point on the side of the node that the connection's ray uses, aligned with the reference where the side allows. */
	public Point getLocation(Point reference, Connection connection) {
		if (connection == null || connection.getSourceAnchor() == null || connection.getTargetAnchor() == null) {
			return getLocation(reference);
		}
		Rectangle box = getAbsoluteBox();
		Ray ray = getRay(connection);
		Point p = ManhattanRayHelper.getPointOnSide(box, ray, reference);
		// a reference beyond the side: leave from the middle of the side
		if (ray.isHorizontal() && (reference.y < box.y || reference.y > box.bottom())) {
			p.y = box.getCenter().y;
		} else if (!ray.isHorizontal() && (reference.x < box.x || reference.x > box.right())) {
			p.x = box.getCenter().x;
		}
		return p;
	}
}
