/*
 * Builds the drag-and-drop feedback for one grid cell, all inside the constructor and in a fixed
 * order. The pointer location is clamped into the cell, classified into a placing zone, turned
 * into a translucent dotted polygon, given a tooltip, and finally used to build the drop command.
 * The zone comes from the pointer's position: a central area, one half of the cell, a row or
 * column band on the cell's edge, or outside the viewport. The command depends on the request
 * type: a pool transfer places a new element, while a bounds change moves existing elements next
 * to or into the target cell.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.dnd.GridTransferRequest;
import com.cyderex.ide.ui.grid.grsys.commands.CommandCreationResult;
import com.cyderex.ide.ui.grid.grsys.commands.PlaceNewElementCommand;
import com.cyderex.ide.ui.grid.grsys.commands.PlaceNewElementIntoGridContainerCommand;
import com.cyderex.ide.ui.grid.grsys.commands.ReplaceElementsCommand;

import java.util.Collection;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Polygon;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.swt.widgets.Control;

/**
 * Feedback whose zone, polygon, tooltip and command are all fixed once the constructor finishes;
 * nothing is recomputed afterwards.
 */
final class PlacingGrabbingFeedback extends AbstractPlacingFeedback {

  /**
   * Stays null when the cell has no valid type or the configuration refuses the zone under the
   * pointer; hasSamePlacingZone compares it by identity.
   */
  final PlacingZone placingZone;
  private final String toolTipText;
  /**
   * Tooltip extent derived from toolTipText; the polygon reads it on every paint.
   */
  private final Point textExt;

  PlacingGrabbingFeedback(AbstractCellEditPart<?> cellEditPart,
      final PlacingEditPolicy.PlacingLocationInfo placingLocationInfo, IFigure feedbackLayer,
      AbstractCellEditPart<?> targetCellEditPart) {
    Preconditions.checkNotNull(placingLocationInfo);
    Preconditions.checkNotNull(feedbackLayer);

    // Without a pool node the drag is of existing elements, not a new element from the pool.
    boolean isMoving = placingLocationInfo.poolNode == null;

    // Create the figure
    Point loc = placingLocationInfo.location.getCopy();

    final MFScrollingGraphicalViewer viewer = cellEditPart.getViewer();
    final Control ctrl = viewer.getControl();
    IFigure cellFigure = cellEditPart.getFigure();
    // Copies the cell bounds and converts them to absolute coordinates, because contains() below
    // compares them with the absolute pointer location.
    Rectangle figureBounds = cellFigure.getBounds().getCopy();
    cellFigure.translateToAbsolute(figureBounds);
    // Clamp the location into the cell figure bounds
    if (!figureBounds.contains(loc)) {
      // Example: bounds x=100, width=50, loc.x=170 gives min(170,150)=150, then max(150,100)=150,
      // so the pointer sits on the right edge.
      loc.x = Math.max(Math.min(loc.x, figureBounds.x + figureBounds.width), figureBounds.x);
      loc.y = Math.max(Math.min(loc.y, figureBounds.y + figureBounds.height), figureBounds.y);
    }

    // Shrinking by one pixel makes right(), bottom() and the right/bottom corners land on the
    // figure's last pixel instead of one pixel past it.
    figureBounds.width--;
    figureBounds.height--;

    PointList points = null;
    // With no usable cell type, points stays null and no figure is set.
    if (cellEditPart.type == null || cellEditPart.type == CellEditPartType.INVALID) {
      placingZone = null;
    } else {
      final double zoomLevel = viewer.getZoomManager().getZoom();
      // Margins scale with zoom: at zoom 1.0 the central area is inset 14 px on every side, and at
      // 2.0 it is inset 28 px.
      int borderWidth = (int) (14 * zoomLevel);
      Rectangle insidingRect = figureBounds.getCopy().shrink(borderWidth, borderWidth);
      // Small cells can shrink to nothing, so width and height are kept at least 1.
      insidingRect.width = java.lang.Math.max(insidingRect.width, 1);
      insidingRect.height = java.lang.Math.max(insidingRect.height, 1);
      // borderWidth is now 5*zoom. innerRect is inset only at the top and bottom, and the same
      // value sets the row band thickness further down.
      borderWidth = (int) (5 * zoomLevel);
      Rectangle innerRect = figureBounds.getCopy().shrink(0, borderWidth);
      innerRect.width = java.lang.Math.max(innerRect.width, 1);
      innerRect.height = java.lang.Math.max(innerRect.height, 1);

      points = new PointList();
      // The central area is tested first, so it wins over the half-cell zones that surround it.
      if (insidingRect != null && insidingRect.contains(loc)) {
        if (canBePlacedIn(cellEditPart, PlacingZone.INSIDE)) {
          placingZone = PlacingZone.INSIDE;
          points.addPoint(insidingRect.getTopLeft());
          points.addPoint(insidingRect.getTopRight());
          points.addPoint(insidingRect.getBottomRight());
          points.addPoint(insidingRect.getBottomLeft());
        } else {
          placingZone = null;
        }
      } else if (innerRect.contains(loc)) {
        Point centerFigure = figureBounds.getCenter().getCopy();
        Dimension currentSize = figureBounds.getSize().getCopy();
        // Half the cell size; its ratio gives the slope of the cell's diagonals.
        Dimension quadrantDim = currentSize.scale(0.5);
        quadrantDim.width = java.lang.Math.max(quadrantDim.width, 1);
        quadrantDim.height = java.lang.Math.max(quadrantDim.height, 1);
        // A rectangle built from two points spans them, so its width and height are the horizontal
        // and vertical distances from the pointer to the centre.
        Rectangle loc2center = new Rectangle(loc, centerFigure);
        loc2center.width = java.lang.Math.max(loc2center.width, 1);
        // The test below checks dy/dx < qh/qw without dividing. Example: a 100x60 cell gives
        // quadrant 50x30. A pointer 40 px left of and 10 px above the centre gives 10*50=500 <
        // 40*30=1200, so the horizontal branch is taken and LEFT is chosen.
        loc2center.height = java.lang.Math.max(loc2center.height, 1);
        // Use the 'diagonal' method:
        // y=pending/(base) x
        if (loc2center.height * quadrantDim.width < loc2center.width * quadrantDim.height) {
          // Horizontal line to center then right or left
          if (loc.x < centerFigure.x) {
            if (canBePlacedIn(cellEditPart, PlacingZone.LEFT)) {
              // The polygon covers the left half of the cell, from the left edge to the centre
              // line.
              placingZone = PlacingZone.LEFT;
              points.addPoint(figureBounds.getTopLeft());
              points.addPoint(centerFigure.x, figureBounds.y);
              points.addPoint(centerFigure.x, figureBounds.bottom());
              points.addPoint(figureBounds.getBottomLeft());
            } else {
              placingZone = null;
            }
          } else {
            if (canBePlacedIn(cellEditPart, PlacingZone.RIGHT)) {
              placingZone = PlacingZone.RIGHT;
              points.addPoint(centerFigure.x, figureBounds.y);
              points.addPoint(figureBounds.getTopRight());
              points.addPoint(figureBounds.getBottomRight());
              points.addPoint(centerFigure.x, figureBounds.bottom());
            } else {
              placingZone = null;
            }
          }
        } else {
          // Vertical line to center then up or down
          if (loc.y < centerFigure.y) {
            if (canBePlacedIn(cellEditPart, PlacingZone.UP)) {
              placingZone = PlacingZone.UP;
              points.addPoint(figureBounds.getTopLeft());
              points.addPoint(figureBounds.getTopRight());
              points.addPoint(figureBounds.right(), centerFigure.y);
              points.addPoint(figureBounds.x, centerFigure.y);
            } else {
              placingZone = null;
            }
          } else {
            if (canBePlacedIn(cellEditPart, PlacingZone.DOWN)) {
              placingZone = PlacingZone.DOWN;
              points.addPoint(figureBounds.x, centerFigure.y);
              points.addPoint(figureBounds.right(), centerFigure.y);
              points.addPoint(figureBounds.getBottomRight());
              points.addPoint(figureBounds.getBottomLeft());
            } else {
              placingZone = null;
            }
          }
        }
      } else {
        // We need to expand the cell bounds, in order to fill empty areas
        GridRootEditPart gridRootEditPart = cellEditPart.getParent();
        // Edge bands span the whole grid root. Row zones override y and height, while column zones
        // keep the root's vertical extent starting at y 0.
        IFigure gridRootFigure = gridRootEditPart.getFigure();
        Rectangle gridRootFigureBounds = gridRootFigure.getBounds().getCopy();
        gridRootFigureBounds.y = 0;
        gridRootFigure.translateToAbsolute(gridRootFigureBounds);
        Rectangle bounds = gridRootFigureBounds.getCopy();
        // We calculate its bounds depending on the location inside the area.

        Rectangle viewport = viewer.getViewport().getBounds();
        // Uses the unclamped location, so a pointer dragged outside the viewport is detected even
        // though loc was clamped.
        if (viewport.contains(placingLocationInfo.location)) {
          // The order fixes how corners resolve: top first, then left, then bottom, then right.
          if (loc.y <= innerRect.y) {
            // Top.
            if (canBePlacedIn(cellEditPart, PlacingZone.UP_ROW)) {
              placingZone = PlacingZone.UP_ROW;
              bounds.height = borderWidth;
              // Centres the band on the top edge: at zoom 1 the height is 5 and y is top - 2.
              bounds.y = figureBounds.y - bounds.height / 2;
            } else {
              placingZone = null;
            }
          } else if (loc.x <= innerRect.x) {
            // Left.
            if (canBePlacedIn(cellEditPart, PlacingZone.LEFT_COLUMN)) {
              placingZone = PlacingZone.LEFT_COLUMN;
              bounds.width = borderWidth;
              bounds.x = figureBounds.x - bounds.width / 2;
            } else {
              placingZone = null;
            }
          } else if (loc.y >= innerRect.y + innerRect.height) {
            // Bottom.
            if (canBePlacedIn(cellEditPart, PlacingZone.DOWN_ROW)) {
              placingZone = PlacingZone.DOWN_ROW;
              bounds.height = borderWidth;
              // Centres the band on the bottom edge; figureBounds.height is already reduced by
              // one.
              bounds.y = figureBounds.y + figureBounds.height - bounds.height / 2 - 1;
            } else {
              placingZone = null;
            }
          } else if (loc.x < innerRect.x + innerRect.width) {
            // A pointer outside innerRect but left of its right edge, and not in the top, left or
            // bottom bands, is treated as impossible.
            throw new IllegalStateException("Invalid state: loc=" + loc + " innerRect=" + innerRect);
          } else {
            // Right.
            if (canBePlacedIn(cellEditPart, PlacingZone.RIGHT_COLUMN)) {
              placingZone = PlacingZone.RIGHT_COLUMN;
              bounds.width = borderWidth;
              bounds.x = figureBounds.x + figureBounds.width - bounds.width / 2 - 1;
            } else {
              placingZone = null;
            }
          }
        } else {
          // Chosen without consulting the configuration. Empty bounds skip the point building
          // below, so the polygon gets no points.
          placingZone = PlacingZone.OUT_OF_VIEW;
          bounds.height = bounds.width = bounds.x = bounds.y = 0;
        }

        if (placingZone != null && !bounds.isEmpty()) {
          boolean horizontalLine = (placingZone == PlacingZone.UP_ROW
              || placingZone == PlacingZone.DOWN_ROW);

          // Example at zoom 1: a 5 px row band expands by 4 on each side to 13 px high. The inner
          // rectangle is 3 px high and inset 4 px at each end, so the outline is tall at the ends
          // and thin in the middle.
          borderWidth = (int) (4 * zoomLevel);
          int innerShrink = (int) (5 * zoomLevel);
          Rectangle innerBounds;

          if (horizontalLine) {
            bounds.expand(0, borderWidth);
            innerBounds = bounds.getCopy().shrink(borderWidth, innerShrink);
          } else {
            bounds.expand(borderWidth, 0);
            innerBounds = bounds.getCopy().shrink(innerShrink, borderWidth);
          }

          // Points go round the outer rectangle and dip into the inner one along the long sides,
          // tracing that bracket-shaped outline.
          points.addPoint(bounds.getTopLeft());
          if (horizontalLine) {
            points.addPoint(innerBounds.getTopLeft());
            points.addPoint(innerBounds.getTopRight());
          }
          points.addPoint(bounds.getTopRight());
          if (!horizontalLine) {
            points.addPoint(innerBounds.getTopRight());
            points.addPoint(innerBounds.getBottomRight());
          }
          points.addPoint(bounds.getBottomRight());
          if (horizontalLine) {
            points.addPoint(innerBounds.getBottomRight());
            points.addPoint(innerBounds.getBottomLeft());
          }
          points.addPoint(bounds.getBottomLeft());
          if (!horizontalLine) {
            points.addPoint(innerBounds.getBottomLeft());
            points.addPoint(innerBounds.getTopLeft());
          }
        }
      }

      // Column zones and a null zone never call setFigure; inside, half, row and out-of-view zones
      // get a polygon.
      if (placingZone == PlacingZone.LEFT_COLUMN || placingZone == PlacingZone.RIGHT_COLUMN
          || placingZone == null) {
        // Nothing to do
      } else {
        // Converts the absolute points into the feedback layer's coordinates before they are given
        // to the figure.
        feedbackLayer.translateToRelative(points);

        // toolTipText and textExt are read through this instance at paint time, so assigning them
        // later in the constructor still reaches the painted tooltip.
        Polygon polygon = new Polygon() {
          @Override
          public void paintFigure(Graphics graphics) {
            graphics.setAlpha(EditPolicyUtility.GHOST_ALPHA);
            super.paintFigure(graphics);
            if (isReady()) {
              EditPolicyUtility.showToolTipFigure(this, toolTipText, textExt, ctrl, graphics,
                  viewer);
            }
          }
        };

        polygon.setPoints(points);
        polygon.setFill(true);
        polygon.setForegroundColor(ColorConstants.darkGray);
        polygon.setLineStyle(Graphics.LINE_DOT);

        EditPolicyUtility.makeGhostShape(polygon);
        setFigure(polygon);
      }
    }

    // The tooltip depends on the zone, the pool node and whether the drag moves existing elements;
    // otherwise it is null.
    if (isAvailable()) {
      toolTipText = placingZone.getToolTipText(cellEditPart, placingLocationInfo.poolNode,
          isMoving);
    } else {
      toolTipText = null;
    }

    textExt = EditPolicyUtility.computeToolTipTextExtension(toolTipText, ctrl);

    // If the figure is valid create the command
    setCommandCreationResult(createCommand(placingLocationInfo, targetCellEditPart));
  }



  /**
   * Each zone is allowed or refused by the cell's configuration, not by this class.
   */
  private static boolean canBePlacedIn(AbstractCellEditPart<?> cellEditPart,
      PlacingZone placingZone) {
    return cellEditPart.getConfiguration().canBePlacedIn(cellEditPart, placingZone);
  }

  @Override
  public boolean hasSamePlacingZone(IPlacingFeedback other) {
    if (!(other instanceof PlacingGrabbingFeedback)) {
      return false;
    }

    // Two feedbacks with a null zone also count as the same.
    if (placingZone == ((PlacingGrabbingFeedback) other).placingZone) {
      return true;
    }

    return false;
  }

  @Override
  protected String getDescription() {
    // Yields "null" when no zone was chosen.
    return String.valueOf(placingZone);
  }

  private CommandCreationResult createCommand(
      PlacingEditPolicy.PlacingLocationInfo placingLocationInfo,
      AbstractCellEditPart<?> targetCellEditPart) {
    // Returns null when the feedback is not available, when the target has no grid cell, or when
    // that cell has no model cell.
    if (!isAvailable()) {
      return null;
    }
    GridCell myCell = targetCellEditPart.getMyGridCell();
    if (myCell == null) {
      return null;
    }
    ICell targetCell = myCell.modelCell;
    if (targetCell == null) {
      return null;
    }
    if (placingLocationInfo.request instanceof GridTransferRequest) {
      Object poolNode = placingLocationInfo.poolNode;
      // A transfer can only place something when a pool node is present.
      if (poolNode == null) {
        return null;
      }
      Command command;
      // Dropping into the central area of a cell that holds one grid uses the grid-container
      // command.
      if (placingZone == PlacingZone.INSIDE
          && CellEditPartType.CELL_WITH_ONE_GRID == targetCellEditPart.type) {
        command = PlaceNewElementIntoGridContainerCommand.get(poolNode, myCell, placingZone,
            targetCellEditPart.configuration);
      } else {
        command = PlaceNewElementCommand.get(poolNode, myCell, placingZone,
            targetCellEditPart.configuration);
      }
      // The factories can return null, meaning nothing can be placed, so no result is produced.
      if (command == null) {
        return null;
      }
      return CommandCreationResult.get(command);
    } else if (placingLocationInfo.request instanceof ChangeBoundsRequest) {
      ChangeBoundsRequest changeBoundsRequest = (ChangeBoundsRequest) placingLocationInfo.request;
      @SuppressWarnings("unchecked")
      final List<EditPart> editParts = (List<EditPart>) changeBoundsRequest.getEditParts();
      // The set keeps each element only once, even if several parts map to the same model.
      Collection<IMFElement> elementsToMove = Sets.newHashSet();
      if (editParts != null && !editParts.isEmpty()) {
        boolean newRow = (placingZone == PlacingZone.UP_ROW || placingZone == PlacingZone.DOWN_ROW);
        for (Object obj : editParts) {
          EditPart srcEditPart = (EditPart)obj;
          Object srcModel = srcEditPart.getModel();
          // If the part is a cell that contains a grid, then it is not
          // detected as a IMFElement
          if (srcEditPart instanceof ContainerWithGridEditPart) {
            // Such a part is not seen as an IMFElement itself, so its grid cell's model cell is
            // moved instead.
            srcModel = ((ContainerWithGridEditPart) srcEditPart).getMyGridCell().modelCell;
          }
          if (srcModel instanceof IMFElement) {
            IMFElement elementToMove = (IMFElement) srcModel;
            if (!newRow) {
              // Dropping an element onto its own parent in a non-row zone stops the loop and
              // returns DEFAULT_HIDE_FEEDBACK.
              if (myCell.modelCell == elementToMove.getParentElement()) {
                return CommandCreationResult.DEFAULT_HIDE_FEEDBACK;
              }
            }
            elementsToMove.add(elementToMove);
          } else {
            // Models that are not IMFElement are logged and skipped; if every model is skipped,
            // the method returns null.
            Logs.logWarning(null,
                srcModel + " is not an instance of  " + IMFElement.class,
                WRUIPlugin.getDefault().getBundle());
          }
        }
        if (elementsToMove.isEmpty()) {
          return null;
        }
      } else {
        return null;
      }
      return CommandCreationResult.get(new ReplaceElementsCommand(elementsToMove, myCell, placingZone));
    } else {
      // Any other request type fails here and, through the constructor, fails creation of the
      // feedback.
      throw new RuntimeException("Unsupported request " + placingLocationInfo.request);
    }
  }
}
