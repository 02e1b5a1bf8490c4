/*
 * Orders the connections that share one anchor ray of a Manhattan router. The comparator in sort
 * first compares a value derived from the centres of each connection's two end figures, taken
 * along the axis across the ray. Ties are broken by the squared distance between those centres,
 * then by class name, then by model id, and the result is reduced to -1, 0 or 1.
 * computePointsForSorting and computeFiguresBoundsForSorting choose the two end figures the same
 * way. The small classes CenterPoints, FiguresBounds and ValuesForSorting hold their results with
 * value-based equality.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.editors.MFManhattanConnectionRouter;
import com.cyderex.commons.mf.ui.editors.ManhattanRayHelper;
import com.cyderex.commons.mf.ui.figures.AbstractPolylineConnectionFigure;
import com.cyderex.commons.mf.ui.figures.IManhattanConnection;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

final class WebMLManhattanConnectionsSorter {

  /**
   * Sorts list in place. A connection counts as starting when it is in
   * sourceConnectionsForThisAnchorRay, and that flag decides which of its anchors becomes point B.
   * Both sort keys are recomputed on every comparison.
   */
  public static void sort(
      List<IManhattanConnection> list,
      final MFManhattanConnectionRouter.AnchorRay anchorRay,
      final Collection<IManhattanConnection> sourceConnectionsForThisAnchorRay) {
    Collections.sort(
        list,
        new Comparator<IManhattanConnection>() {

          @Override
          public int compare(IManhattanConnection o1, IManhattanConnection o2) {
            boolean starting1 = sourceConnectionsForThisAnchorRay.contains(o1);
            boolean starting2 = sourceConnectionsForThisAnchorRay.contains(o2);
            ValuesForSorting vs1 =
                computeValuesForSortingByXY(o1, starting1, anchorRay);
            ValuesForSorting vs2 =
                computeValuesForSortingByXY(o2, starting2, anchorRay);
            // The larger value sorts first: on a DOWN ray, values 5 and -3 give a delta of -8,
            // clamped to -1, so o1 comes before o2. Equal values fall back to squared distance,
            // and the larger distance again comes first.
            double delta = vs2.value - vs1.value;
            if (delta == 0d) {
              delta = vs2.distance - vs1.distance;
            }
            // The value for these rays was already negated in computeValuesForSortingByXY;
            // flipping delta here also reverses the distance tie-break, so for UP and LEFT the
            // shorter distance comes first.
            if (ManhattanRayHelper.UP.equals(anchorRay.ray)
                || ManhattanRayHelper.LEFT.equals(anchorRay.ray)) {
              delta = -delta;
            }
            // Distinct connections that still tie are ordered by class name, case-insensitive and
            // reversed, then by model id ascending. Connections that are not
            // AbstractPolylineConnectionFigure all get the same id. A connection compared with
            // itself stays at 0.
            if (delta == 0d && o1 != o2) {
              delta = o2.getClass().getName().compareToIgnoreCase(o1.getClass().getName());
              if (delta == 0d) {
                String s1 =
                    o1 instanceof AbstractPolylineConnectionFigure
                        ? ((AbstractPolylineConnectionFigure) o1).getModelId()
                        : "";
                String s2 =
                    o2 instanceof AbstractPolylineConnectionFigure
                        ? ((AbstractPolylineConnectionFigure) o2).getModelId()
                        : "";
                delta = s1.compareToIgnoreCase(s2);
              }
            }
            // compareToIgnoreCase and large gaps, such as those against MAX, can exceed one, so
            // delta is clamped to -1..1 before the cast; for example, 8 becomes 1.
            delta = Math.max(-1d, Math.min(1d, delta));
            return (int) delta;
          }
        });
  }

  /**
   * Centres of the two end figures of a connection; both must be non-null, and equality is by
   * value.
   */
  static final class CenterPoints {

    public final Point centerA;

    public final Point centerB;

    private CenterPoints(Point centerA, Point centerB) {
      this.centerA = Preconditions.checkNotNull(centerA);
      this.centerB = Preconditions.checkNotNull(centerB);
    }


    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj instanceof CenterPoints) {
        CenterPoints other = (CenterPoints) obj;
        if (Objects.equal(this.centerA, other.centerA)
            && Objects.equal(this.centerB, other.centerB)) {
          return true;
        }
        return false;
      }
      return false;
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(this.centerA, this.centerB);
    }
  }

  /**
   * Takes A as the target end when starting and the source end otherwise, with B as the opposite
   * end, and returns the centres of their owner figures. Returns null if conn, either anchor or
   * either owner is missing.
   */
  static final CenterPoints computePointsForSorting(
      IManhattanConnection conn, boolean starting) {
    if (conn == null) {
      return null;
    }
    ConnectionAnchor anchorA = starting ? conn.getTargetAnchor() : conn.getSourceAnchor();
    ConnectionAnchor anchorB = !starting ? conn.getTargetAnchor() : conn.getSourceAnchor();
    IFigure figureA = anchorA != null ? anchorA.getOwner() : null;
    IFigure figureB = anchorB != null ? anchorB.getOwner() : null;
    Point centerFigureA = figureA != null ? figureA.getBounds().getCenter() : null;
    Point centerFigureB = figureB != null ? figureB.getBounds().getCenter() : null;
    if (centerFigureA != null && centerFigureB != null) {
      return new CenterPoints(centerFigureA, centerFigureB);
    }
    return null;
  }

  /**
   * Chooses the ends exactly as computePointsForSorting does but returns the owners' full bounds,
   * or null under the same conditions.
   */
  static final FiguresBounds computeFiguresBoundsForSorting(
      IManhattanConnection conn, boolean starting) {
    if (conn == null) {
      return null;
    }
    ConnectionAnchor anchorA = starting ? conn.getTargetAnchor() : conn.getSourceAnchor();
    ConnectionAnchor anchorB = !starting ? conn.getTargetAnchor() : conn.getSourceAnchor();
    IFigure figureA = anchorA != null ? anchorA.getOwner() : null;
    IFigure figureB = anchorB != null ? anchorB.getOwner() : null;
    Rectangle boundsFigureA = figureA != null ? figureA.getBounds() : null;
    Rectangle boundsFigureB = figureB != null ? figureB.getBounds() : null;
    if (boundsFigureA != null && boundsFigureB != null) {
      return new FiguresBounds(boundsFigureA, boundsFigureB);
    }
    return null;
  }

  /**
   * Bounds of the two end figures; both must be non-null, and equality is by value.
   */
  static final class FiguresBounds {

    public final Rectangle boundsFigureA;

    public final Rectangle boundsFigureB;

    private FiguresBounds(Rectangle boundsFigureA, Rectangle boundsFigureB) {
      this.boundsFigureA = Preconditions.checkNotNull(boundsFigureA);
      this.boundsFigureB = Preconditions.checkNotNull(boundsFigureB);
    }


    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj instanceof FiguresBounds) {
        FiguresBounds other = (FiguresBounds) obj;
        if (Objects.equal(this.boundsFigureA, other.boundsFigureA)
            && Objects.equal(this.boundsFigureB, other.boundsFigureB)) {
          return true;
        }
        return false;
      }
      return false;
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(this.boundsFigureA, this.boundsFigureB);
    }
  }

  /**
   * Projects the B-minus-A offset onto the axis across the ray: horizontal for DOWN and UP,
   * vertical for RIGHT and LEFT, negated for UP and LEFT. With A at (0,0) and B at (3,4) on a
   * RIGHT ray, this gives value 4 and distance 25.
   */
  private static ValuesForSorting computeValuesForSortingByXY(
      IManhattanConnection conn,
      boolean starting,
      MFManhattanConnectionRouter.AnchorRay anchorRay) {
    CenterPoints centerPoints =
        WebMLManhattanConnectionsSorter.computePointsForSorting(conn, starting);
    if (centerPoints == null) {
      // A connection without both end figures gets MAX. It sorts before the others for DOWN and
      // RIGHT and after them for UP and LEFT, and two such connections tie on value and distance.
      return ValuesForSorting.MAX;
    }
    double dy = (centerPoints.centerB.y - centerPoints.centerA.y);
    double dx = (centerPoints.centerB.x - centerPoints.centerA.x);
    double value;
    if (ManhattanRayHelper.DOWN.equals(anchorRay.ray)) {
      value = dx;
    } else if (ManhattanRayHelper.UP.equals(anchorRay.ray)) {
      value = -dx;
    } else if (ManhattanRayHelper.RIGHT.equals(anchorRay.ray)) {
      value = dy;
    } else if (ManhattanRayHelper.LEFT.equals(anchorRay.ray)) {
      value = -dy;
    } else {
      // Any ray other than the four directions aborts the sort with an exception.
      throw new RuntimeException("Unexpected ray " + anchorRay.ray);
    }
    // Squared length is enough for ordering and needs no square root.
    double distance = dx * dx + dy * dy;
    return new ValuesForSorting(value, distance);
  }

  /**
   * Immutable sort key with value equality; MAX and MIN are fixed extremes built from
   * Long.MAX_VALUE.
   */
  static final class ValuesForSorting {

    static final ValuesForSorting MAX = new ValuesForSorting(Long.MAX_VALUE, Long.MAX_VALUE);

    static final ValuesForSorting MIN =
        new ValuesForSorting(-Long.MAX_VALUE, -Long.MAX_VALUE);

    public final double value;

    public final double distance;

    private final int fHashCode;

    private String asString;

    public ValuesForSorting(double value, double distance) {
      this.value = value;
      this.distance = distance;
      // The hash is computed once, since both fields are final.
      fHashCode = Objects.hashCode(value, this.distance);
    }

    @Override
    public final String toString() {
      // The string is built on the first call and cached; MAX and MIN are recognised by equal
      // values, not by identity.
      if (asString == null) {
        if (this.equals(MAX)) {
          asString = getClass().getSimpleName() + "{MAX}";
        } else if (this.equals(MIN)) {
          asString = getClass().getSimpleName() + "{MIN}";
        } else {
          asString = getClass().getSimpleName() + "{" + value + ", " + distance + "}";
        }
      }
      return asString;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj instanceof ValuesForSorting) {
        ValuesForSorting other = (ValuesForSorting) obj;
        // Exact double comparison: keys derived from the same integer offsets compare equal.
        if (this.value == other.value && this.distance == other.distance) {
          return true;
        }
        return false;
      }
      return false;
    }

    @Override
    public int hashCode() {
      return fHashCode;
    }
  }
}
