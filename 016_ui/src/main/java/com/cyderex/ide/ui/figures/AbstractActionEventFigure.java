/*
 * Draws a boundary event tied to an action: it shows an error circle when the event has no
 * definition, and it steers connections leaving the figure away from the side of its parent
 * container where the event sits. The container's figure gives the event's current side. That side
 * picks one Manhattan ray, which is applied to each Manhattan connection. The connection anchors
 * are built from the same ray provider.
 */
package com.cyderex.ide.ui.figures;

import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.gef.EditParts;
import com.cyderex.commons.mf.ui.editors.ManhattanRayHelper;
import com.cyderex.commons.mf.ui.editors.ManhattanRaysProvider;
import com.cyderex.commons.mf.ui.figures.IManhattanConnection;
import com.cyderex.ide.model.IActionEvent;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IBoundaryElementsContainer;
import com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions;

import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.geometry.Ray;
import org.eclipse.gef.GraphicalEditPart;

abstract class AbstractActionEventFigure<T extends IActionEvent<?>> extends
    BoundaryEventFigure<T> {

  /**
   * The error circle shows exactly when the modelled event has no definition. The cast assumes the
   * model is always an IActionEvent.
   */
  @Override
  protected final boolean requiredErrorCircle() {
    if (((IActionEvent<?>) getModel()).getDefinition() == null) {
      return true;
    }
    return false;
  }

  @Override
  protected ManhattanRaysProvider getManhattanRaysProvider() {
    return new ManhattanRaysProvider() {
      @Override
      public Map<Connection, Ray> computePreferredSourceRays(
          List<Connection> selfBordingConnections, Map<Connection, Double> sourceAlphaDegreesMap) {
        // The parent container's edit part is looked up in the viewer's registry. It must be
        // registered, and its figure must be an IBoundaryElementsContainerFigure.
        IBoundaryElement model = (IBoundaryElement) getModel();
        IBoundaryElementsContainer container = model.getParentBoundaryElementsContainer();
        Map<Object, GraphicalEditPart> editPartRegistry =
            EditParts.getEditPartRegistry(getViewer());
        GraphicalEditPart parentGraphicalEditPart = editPartRegistry.get(container);
        IBoundaryElementsContainerFigure<?> parentFigure =
            (IBoundaryElementsContainerFigure<?>) parentGraphicalEditPart.getFigure();
        BoundaryElementsPositions boundaryElementsPositions =
            parentFigure.getBoundaryElementsPositions();
        BoundaryElementsPositions.BoundaryElementPosition modelPosition =
            boundaryElementsPositions.getCurrentElementPosition(model);

        // The top side maps to UP and the bottom side to DOWN. Any of the three right-side codes
        // maps to RIGHT, and any of the three left-side codes maps to LEFT. Any other side code
        // leaves the ray null.
        Ray ray = null;
        if (ActionFigure.TOP.code == modelPosition.sideCode) {
          ray = ManhattanRayHelper.UP;
        } else if (ActionFigure.BOTTOM.code == modelPosition.sideCode) {
          ray = ManhattanRayHelper.DOWN;
        } else if (ActionFigure.TOP_RIGHT.code == modelPosition.sideCode
            || ActionFigure.RIGHT.code == modelPosition.sideCode
            || ActionFigure.BOTTOM_RIGHT.code == modelPosition.sideCode) {
          ray = ManhattanRayHelper.RIGHT;
        } else if (ActionFigure.TOP_LEFT.code == modelPosition.sideCode
            || ActionFigure.LEFT.code == modelPosition.sideCode
            || ActionFigure.BOTTOM_LEFT.code == modelPosition.sideCode) {
          ray = ManhattanRayHelper.LEFT;
        }

        // Every IManhattanConnection gets the same outward ray, and other connections are left out
        // of the map. If no side matched, the result is null rather than an empty map.
        if (ray != null) {
          Map<Connection, Ray> result = Maps.newHashMap();
          for (Connection conn : selfBordingConnections) {
            if (!(conn instanceof IManhattanConnection)) {
              continue;
            }
            result.put(conn, ray);
          }
          return result;
        }
        return null;
      }

      // There is no preference for the target end, so null is returned.
      @Override
      public Map<Connection, Ray> computePreferredTargetRays(List<Connection> selfBordingConnections,
          Map<Connection, Ray> preferredSourceRays) {
        return null;
      }
    };
  }

  /**
   * Both anchors come from one ManhattanNodeAnchors pair, so they share a ray provider. The source
   * anchor comes first in the array.
   */
  protected ConnectionAnchor[] createManhattanConnectionAnchor() {
    EventManhattanNodeAnchor.ManhattanNodeAnchors anchors =
        new EventManhattanNodeAnchor.ManhattanNodeAnchors(this, getManhattanRaysProvider());
    return new ConnectionAnchor[] {anchors.sourceAnchor, anchors.targetAnchor};
  }

}
