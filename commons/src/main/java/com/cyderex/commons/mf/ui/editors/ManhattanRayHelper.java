package com.cyderex.commons.mf.ui.editors;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Ray;
import org.eclipse.draw2d.geometry.Rectangle;

/** The four directions a Manhattan connection leaves or enters a node in (screen coordinates: y grows downwards). */
public final class ManhattanRayHelper {

	public static final Ray UP = new Ray(0, -1);
	public static final Ray DOWN = new Ray(0, 1);
	public static final Ray LEFT = new Ray(-1, 0);
	public static final Ray RIGHT = new Ray(1, 0);

	private ManhattanRayHelper() {
	}

	/** The side of the box a ray leaves through, the other coordinate taken from the reference clamped into the box. */
	public static Point getPointOnSide(Rectangle box, Ray ray, Point reference) {
		int x = Math.max(box.x, Math.min(box.right(), reference.x));
		int y = Math.max(box.y, Math.min(box.bottom(), reference.y));
		if (UP.equals(ray)) {
			return new Point(x, box.y);
		} else if (DOWN.equals(ray)) {
			return new Point(x, box.bottom());
		} else if (LEFT.equals(ray)) {
			return new Point(box.x, y);
		}
		return new Point(box.right(), y);
	}

	/** The direction from a box towards a point outside it (the dominant axis wins). */
	public static Ray getRayTowards(Rectangle box, Point target) {
		Point c = box.getCenter();
		int dx = target.x - c.x;
		int dy = target.y - c.y;
		// normalise by the box size, so a wide box prefers leaving through its long sides
		double nx = box.width == 0 ? dx : (double) dx / box.width;
		double ny = box.height == 0 ? dy : (double) dy / box.height;
		if (Math.abs(nx) >= Math.abs(ny)) {
			return dx >= 0 ? RIGHT : LEFT;
		}
		return dy >= 0 ? DOWN : UP;
	}
}
