/*
 * For each connection at one node, picks the direction a Manhattan route should leave or enter
 * from. Both compute methods walk the connections and skip any whose far end has no owner. They
 * pass the far end's bounds and this node's bounds to `computeRay`, which decides by testing in
 * order: self-connection, overlap, shared vertical range, shared horizontal range, and finally the
 * diagonal quadrant. `Position` maps each side to its direction ray and to that side's midpoint.
 */
package com.cyderex.ide.ui.figures;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.cyderex.commons.mf.ui.editors.ManhattanRayHelper;
import com.cyderex.commons.mf.ui.editors.ManhattanRaysProvider;

import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Ray;
import org.eclipse.draw2d.geometry.Rectangle;

public final class DomainModelNodeManhattanRaysProvider implements ManhattanRaysProvider {

  /**
   * Each side pairs a direction ray with whether it is a left or right side.
   */
  public enum Position {
    TOP(ManhattanRayHelper.UP, false), 
    LEFT(ManhattanRayHelper.LEFT, true), 
    BOTTOM(ManhattanRayHelper.DOWN, false),
    RIGHT(ManhattanRayHelper.RIGHT, true);
    
    public final Ray ray;
    public final boolean horizontal;
    
    private Position(Ray ray, boolean horizontal) {
      this.ray = Preconditions.checkNotNull(ray);
      this.horizontal = horizontal;
    }
    
    public Point getPoint(Rectangle rectangle) {
      return getPoint(rectangle, this);
    }
    
    /**
     * Returns the midpoint of the given side of the rectangle; all four constants return before
     * the throw.
     */
    private static Point getPoint(Rectangle rectangle, Position position) {
      if (TOP == position)
        return rectangle.getTop();
      if (LEFT == position)
        return rectangle.getLeft();
      if (BOTTOM == position)
        return rectangle.getBottom();
      if (RIGHT == position)
        return rectangle.getRight();
      throw new RuntimeException("Unexpected position "+position);
    }
  }
  
  private final IFigure fFigure;
  
  public DomainModelNodeManhattanRaysProvider(IFigure figure) {
    // The node whose bounds serve as `src` in every ray computed here.
    fFigure = Preconditions.checkNotNull(figure);
  }
  
  private static final Rectangle getFigureBounds(IFigure figure) {
    return figure.getBounds();
  }

  public Map<Connection, Ray> computePreferredSourceRays(List<Connection> connections, Map<Connection,Double> valuesMap) {
    // Fetched lazily, at the first connection whose target has an owner, then reused for the rest.
    Rectangle bounds = null;
    Map<Connection, Ray> result = Maps.newHashMap();
    for (Connection conn : connections) {
      IFigure targetOwner = conn.getTargetAnchor().getOwner();
      if (targetOwner == null)
        continue;
      if (bounds == null)
        bounds = getFigureBounds(fFigure);
      Rectangle targetBounds = getFigureBounds(targetOwner);
      IFigure sourceOwner = conn.getSourceAnchor().getOwner();
      // Here `tgx` is the far end and `src` is this node; `srcFlag` true makes self-connections
      // and overlapping figures leave from the RIGHT.
      Ray ray = computeRay(
          targetBounds.getCopy(),
          bounds.getCopy(),
          true,
          targetOwner,
          sourceOwner);
      if (ray != null)
        result.put(conn, ray);
    }
    return result;
  }
  
  public Map<Connection, Ray> computePreferredTargetRays(List<Connection> connections, Map<Connection, Ray> preferredSourceRayMap) {
    Rectangle bounds = null;
    Map<Connection, Ray> result = Maps.newHashMap();
    for (Connection conn : connections) {
      IFigure sourceOwner = conn.getSourceAnchor().getOwner();
      if (sourceOwner == null)
        continue;
      if (bounds == null)
        bounds = getFigureBounds(fFigure);
      Rectangle sourceBounds = getFigureBounds(sourceOwner);
      IFigure targetOwner = conn.getTargetAnchor().getOwner();
      // Mirror of the source case: the far end is the connection's source, and `srcFlag` false
      // makes self-connections enter from TOP and overlaps from LEFT.
      Ray ray = computeRay(
          sourceBounds.getCopy(),
          bounds.getCopy(),
          false,
          sourceOwner,
          targetOwner);
      if (ray != null)
        result.put(conn, ray);
    }
    return result;
  }
  
  public static Rectangle createProjection(Rectangle input, boolean horizontal) {
    final int MAX = Integer.MAX_VALUE;
    // Builds a band that is unbounded in one direction. A horizontal band keeps the input's y and
    // height and spans x from -MAX/2 over MAX, so two horizontal bands intersect exactly when the
    // rectangles share some vertical range. Input (10,20,30,40) gives (-1073741823, 20,
    // 2147483647, 40).
    final Rectangle rect = new Rectangle(-MAX/2, -MAX/2, MAX, MAX);
    if (horizontal) {
      rect.y = input.y;
      rect.height = input.height;
    } else {
      rect.x = input.x;
      rect.width = input.width;
    }
    return rect;
  }
  
  private static Ray computeRay(Rectangle tgx, Rectangle src, boolean srcFlag, final IFigure figureA, final IFigure figureB) {
    Ray ret;
    // A connection from the node to itself leaves on the right and comes back in at the top.
    if (figureA == figureB)
      return srcFlag ? Position.RIGHT.ray : Position.TOP.ray;
        
    
    // overlapping figures use side rays
    if (src.intersects(tgx)) {
      return srcFlag ? Position.RIGHT.ray : Position.LEFT.ray;
    }
    
    // `prjHTgx` and `prjVTgx` are bands of `src`; `prjHTgt` and `prjVTgt` are bands of `tgx`.
    final Rectangle prjHTgx = createProjection(src, true);
    final Rectangle prjVTgx = createProjection(src, false);
    final Rectangle prjHTgt = createProjection(tgx, true);
    final Rectangle prjVTgt = createProjection(tgx, false);
    final Point location1 = src.getCenter();
    final Point location2 = tgx.getCenter();
    
    // horizontal projections overlap
    if (prjHTgx.intersects(prjHTgt)) {
      // Rectangles sharing a vertical range sit side by side, so the ray points toward the other
      // center. A `src` center x of 50 and a `tgx` center x of 200 gives RIGHT.
      ret = location1.x < location2.x ? Position.RIGHT.ray : Position.LEFT.ray;
    } else if (prjVTgx.intersects(prjVTgt)) {
      // Rectangles sharing a horizontal range are stacked; y grows downward, so a lower target
      // gives BOTTOM.
      ret = location1.y < location2.y ? Position.BOTTOM.ray : Position.TOP.ray;
    } else {
      // Diagonal case: a target to the lower right gives RIGHT, one to the lower left gives LEFT,
      // and any target not below gives TOP.
      if (location1.x < location2.x) {
        ret = location1.y < location2.y ? Position.RIGHT.ray : Position.TOP.ray;
      } else {
        ret = location1.y < location2.y ? Position.LEFT.ray : Position.TOP.ray;
      }
    }
    
    return ret;
  }
}
