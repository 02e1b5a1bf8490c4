/*
 * Anchors for event figures that use Manhattan ray placement only for Manhattan connections and
 * fall back to the event figure's own anchor computation for any other connection.
 * `ManhattanNodeAnchors` builds the source and target anchors of one figure as a pair, each
 * returning the other, and the private constructor is reachable only through it.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.ui.editors.ManhattanNodeAnchor;
import com.cyderex.commons.mf.ui.editors.ManhattanRaysProvider;
import com.cyderex.commons.mf.ui.figures.IManhattanConnection;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.geometry.Point;

abstract class EventManhattanNodeAnchor extends ManhattanNodeAnchor {
  
  public static final class ManhattanNodeAnchors {
    public final ManhattanNodeAnchor sourceAnchor;
    public final ManhattanNodeAnchor targetAnchor;

    public ManhattanNodeAnchors(AbstractEventFigure<?> figure, ManhattanRaysProvider raysProvider) {
      // The anonymous subclasses read `targetAnchor` and `sourceAnchor` when called, not when
      // created, so the source anchor can refer to a target anchor assigned after it.
      sourceAnchor = new EventManhattanNodeAnchor(figure, raysProvider, true) {
        @Override
        public ManhattanNodeAnchor getOtherManhattanNodeAnchor() {
          return targetAnchor;
        }
      };
      targetAnchor = new EventManhattanNodeAnchor(figure, raysProvider, false) {
        @Override
        public ManhattanNodeAnchor getOtherManhattanNodeAnchor() {
          return sourceAnchor;
        }
      };
    }
  }

  private EventManhattanNodeAnchor(AbstractEventFigure<?> owner,
      ManhattanRaysProvider raysProvider, boolean isSource) {
    super(owner, raysProvider, isSource);
  }

  @Override
  public AbstractEventFigure<?> getOwner() {
    return (AbstractEventFigure<?>)super.getOwner();
  }

  @Override
  public Point getLocation(Point reference, Connection connection) {
    // Only Manhattan connections get the ray-based location; any other connection uses
    // `_Anchor.computeLocation` with the reference point and the anchor box.
    if (connection instanceof IManhattanConnection) {
      return super.getLocation(reference, connection);
    } else {
        return AbstractEventFigure._Anchor.computeLocation(reference, getBox(), getOwner());
    }
  }
}
