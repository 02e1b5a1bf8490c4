package com.cyderex.ide.ui.figures;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.MidpointLocator;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Places a figure at the connection midpoint, then shifts it by the u and v distances.
 */
public class ConnectorMidpointLocator extends MidpointLocator {

	private int uDistance;
	private int vDistance;

	public ConnectorMidpointLocator(Connection c, int r) {
		super(c, r);
	}

	/**
	 * Sets the horizontal offset of the figure from the midpoint; the figure is
	 * moved to the left by this amount.
	 * 
	 * @param d
	 *            The 'u' distance of the figure from the midpoint
	 */
	public void setUDistance(int d) {
		uDistance = d;
	}

	/**
	 * Sets the vertical offset of the figure from the midpoint. The direction of
	 * the offset depends on the direction of the connection.
	 * 
	 * @param d
	 *            The 'v' distance of the figure from the midpoint
	 */
	public void setVDistance(int d) {
		vDistance = d;
	}

	/**
	 * Midpoint of the connection's point list, converted to absolute coordinates.
	 */
	protected Point getReferencePoint() {
		Connection conn = getConnection();

		Point p = Point.SINGLETON;
		p = conn.getPoints().getMidpoint();

		conn.translateToAbsolute(p);

		return p;
	}

	/**
	 * Places the figure at the reference point, shifted by the U and V distances.
	 */
	protected Rectangle getNewBounds(Dimension preferredSize, Point referencePoint) {
		// Only the location changes; the size stays the preferred size. Reference (100,40) with
		// u=10, v=5 on a rightward line gives (90,45).
		Rectangle bounds = new Rectangle(referencePoint, preferredSize);
		Connection conn = getConnection();

		Point startPoint = conn.getPoints().getFirstPoint();
		Point endPoint = conn.getPoints().getLastPoint();
		int q = calculateConnectionLocation(startPoint, endPoint);
		int mult = -1;
		if (q == 2 || q == 4)
			mult = 1;
		// shift left by uDistance; shift vertically by vDistance, downwards for
		// mostly horizontal connections and upwards otherwise
		Point figurePoint = new Point(referencePoint.x + (uDistance * -1), referencePoint.y + (vDistance * mult));
		bounds.setLocation(figurePoint);
		return bounds;
	}

	/**
	 * The dominant axis picks the quadrant. When |dx| equals |dy| the connection counts as
	 * vertical, so (0,0) to (5,5) gives 3.
	 */
	private int calculateConnectionLocation(Point startPoint, Point endPoint) {
		// calculate the relation of endPoint to the startPoint and return a
		// value from 1 to 4
		int quadrant = 0;
		if (Math.abs(endPoint.x - startPoint.x) > Math.abs(endPoint.y - startPoint.y)) {
			// Horizontal
			if (endPoint.x > startPoint.x) {
				// to the right
				quadrant = 4;
			} else {
				// to the left
				quadrant = 2;
			}
		} else {
			// Vertical
			if (endPoint.y > startPoint.y) {
				// down
				quadrant = 3;
			} else {
				// up
				quadrant = 1;
			}
		}
		return quadrant;
	}
}
