/*
 * Orders connections that share one anchor ray so that their attachment slots follow the positions
 * of the figures at their other ends. Each connection gets a value and a squared centre distance
 * from computeValuesForSortingByXY. The comparator orders by value, then by distance, and flips
 * the order for UP and LEFT rays. Ties between distinct connections are broken by class name and
 * model id, with a special rule for connections whose far end sits on a RIGHT ray.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.editors.MFManhattanConnectionRouter;
import com.cyderex.commons.mf.ui.editors.ManhattanRayHelper;
import com.cyderex.commons.mf.ui.figures.AbstractPolylineConnectionFigure;
import com.cyderex.commons.mf.ui.figures.IManhattanConnection;
import com.cyderex.ide.ui.figures.DomainModelNodeManhattanRaysProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.geometry.Point;

final class DomainModelManhattanConnectionsSorter {

	/**
	 * Multiplying the sector by 1e10 means the sector always dominates, since the pixel offset
	 * added to it stays far smaller.
	 */
	private static final double SECTOR_WEIGHT = 1e10;

	public static void sort(List<IManhattanConnection> list, final MFManhattanConnectionRouter.AnchorRay srcAnchorRay, final Collection<IManhattanConnection> sourceConnectionsForThisAnchorRay,
			final Map<IManhattanConnection, MFManhattanConnectionRouter.AnchorRay> srcAnchorRayByConnection, final Map<IManhattanConnection, MFManhattanConnectionRouter.AnchorRay> tgxAnchorRayByConnection) {

		Collections.sort(list, new Comparator<IManhattanConnection>() {

			@Override
			public int compare(IManhattanConnection conn1, IManhattanConnection conn2) {

				// check starting points
				boolean starting1 = sourceConnectionsForThisAnchorRay.contains(conn1);
				// A connection counts as starting when it leaves from this ray; that decides which
				// figure is treated as A and which far-end ray is looked up.
				boolean starting2 = sourceConnectionsForThisAnchorRay.contains(conn2);

				WebMLManhattanConnectionsSorter.ValuesForSorting values1 = computeValuesForSortingByXY(conn1, starting1, srcAnchorRay);
				WebMLManhattanConnectionsSorter.ValuesForSorting values2 = computeValuesForSortingByXY(conn2, starting2, srcAnchorRay);
				// Values are subtracted as conn2 minus conn1, so by default a larger value sorts
				// first; the flip below turns this into ascending order for UP and LEFT rays.
				double delta = values2.value - values1.value;
				if (delta == 0) {
					delta = values2.distance - values1.distance;
				}

				if (ManhattanRayHelper.UP.equals(srcAnchorRay.ray) || ManhattanRayHelper.LEFT.equals(srcAnchorRay.ray)) {
					delta = -delta;
				}

				// tie-break by class name, then by model id
				if (delta == 0 && conn1 != conn2) {
					// Class names compare case-insensitively in reverse order. Model ids below
					// compare in forward order, and a connection that is not a polyline figure
					// uses an empty id.
					delta = conn2.getClass().getName().compareToIgnoreCase(conn1.getClass().getName());
					if (delta == 0) {
						String s1 = conn1 instanceof AbstractPolylineConnectionFigure ? ((AbstractPolylineConnectionFigure) conn1).getModelId() : "";
						String s2 = conn2 instanceof AbstractPolylineConnectionFigure ? ((AbstractPolylineConnectionFigure) conn2).getModelId() : "";
						delta = s1.compareToIgnoreCase(s2);

						MFManhattanConnectionRouter.AnchorRay otherAnchorRay;
						if (starting1) {
							// The far-end ray is the target ray for a connection that starts here
							// and the source ray otherwise.
							otherAnchorRay = tgxAnchorRayByConnection.get(conn1);
						} else {
							otherAnchorRay = srcAnchorRayByConnection.get(conn1);
						}
						MFManhattanConnectionRouter.AnchorRay otherAnchorRay2 = starting2 ? tgxAnchorRayByConnection.get(conn2) : srcAnchorRayByConnection.get(conn2);

						// For a loop-like pairing of an UP ray with a far end on a RIGHT ray, the
						// model id order is reversed; such connections sort after the others.
						boolean loopLike1 = ManhattanRayHelper.UP.equals(srcAnchorRay.ray) && ManhattanRayHelper.RIGHT.equals(otherAnchorRay.ray);
						boolean loopLike2 = ManhattanRayHelper.UP.equals(srcAnchorRay.ray) && ManhattanRayHelper.RIGHT.equals(otherAnchorRay2.ray);
						if (loopLike1 != loopLike2) {
							// When exactly one of the pair is loop-like, it sorts after the other
							// regardless of model id.
							delta = loopLike1 ? 1 : -1;
						} else if (loopLike1) {
							delta *= -1;
						}
					}
				}

				// Every value here is a whole number, so clamping first makes the result exactly
				// -1, 0 or 1.
				delta = Math.max(-1, Math.min(1, delta));
				return (int) delta;
			}

		});
	}

	private static WebMLManhattanConnectionsSorter.ValuesForSorting computeValuesForSortingByXY(IManhattanConnection conn, boolean starting,
			MFManhattanConnectionRouter.AnchorRay anchorRay) {
		WebMLManhattanConnectionsSorter.CenterPoints centerPoints = WebMLManhattanConnectionsSorter.computePointsForSorting(conn, starting);
		if (centerPoints == null) {
			// A connection with no centre points gets the MAX value, which places it at one end of
			// the order.
			return WebMLManhattanConnectionsSorter.ValuesForSorting.MAX;
		}

		int dCenterY = centerPoints.centerB.y - centerPoints.centerA.y;
		int dCenterX = centerPoints.centerB.x - centerPoints.centerA.x;

		final WebMLManhattanConnectionsSorter.FiguresBounds figuresBounds = WebMLManhattanConnectionsSorter.computeFiguresBoundsForSorting(conn, starting);

		// loops
		if (figuresBounds.boundsFigureA == figuresBounds.boundsFigureB) {
			if (ManhattanRayHelper.UP.equals(anchorRay.ray)) {
				return WebMLManhattanConnectionsSorter.ValuesForSorting.MAX;
			} else if (ManhattanRayHelper.RIGHT.equals(anchorRay.ray)) {
				return WebMLManhattanConnectionsSorter.ValuesForSorting.MIN;
			} else {
				throw new RuntimeException("Unexpected ray " + anchorRay.ray + " for connection " + conn);
			}
		}

		Point pB = DomainModelNodeManhattanRaysProvider.Position.TOP.getPoint(figuresBounds.boundsFigureB);

		int dy = centerPoints.centerA.y - pB.y;
		int dx = centerPoints.centerA.x - pB.x;

		// angle from the top of figure B to the center of figure A
		double angle = Math.atan2(-dy, dx);

		double value;

		if (ManhattanRayHelper.UP.equals(anchorRay.ray)) {
			double sector;
			int offset;
			// Sectors split the upper half-plane into quarters from right (3) to left (0). For
			// example, A directly right of B's top point gives angle 0, sector 3, offset dy = 0. A
			// straight above gives angle π/2, sector 1, offset −dy.
			if (angle >= 0 && angle < Math.PI / 4) {
				sector = 3;
				offset = dy;
			} else if (angle >= Math.PI / 4 && angle < Math.PI / 2) {
				sector = 2;
				offset = dy;
			} else if (angle >= Math.PI / 2 && angle < Math.PI * 3 / 4) {
				sector = 1;
				offset = -dy;
			} else if (angle >= Math.PI * 3 / 4 && angle <= Math.PI) {
				sector = 0;
				offset = -dy;
			} else {
				throw new RuntimeException("Invalid atan2=" + angle + " for connection " + conn);
			}
			value = sector * SECTOR_WEIGHT + offset;
		} else if (ManhattanRayHelper.DOWN.equals(anchorRay.ray)) {
			// DOWN rays sort by the horizontal offset between centres. RIGHT and LEFT rays use the
			// negated offset, and any other ray throws.
			value = dCenterX;
		} else if (ManhattanRayHelper.RIGHT.equals(anchorRay.ray) || ManhattanRayHelper.LEFT.equals(anchorRay.ray)) {
			value = -dCenterX;
		} else {
			throw new RuntimeException("Unexpected ray " + anchorRay.ray);
		}

		// The squared distance between centres is used only when two values tie.
		long distance = dCenterX * dCenterX + dCenterY * dCenterY;
		return new WebMLManhattanConnectionsSorter.ValuesForSorting(value, distance);
	}

}
