/*
 * Builds the drag feedback and the move command for cells dragged across the grid. The constructor
 * turns the pointer's pixel travel into a whole number of column and row steps. It then draws
 * translucent ghosts of the dragged figures shifted by those steps, and asks createCommand for a
 * move command using the same steps. createCommand checks that every square the moved cells would
 * cover is free once their current squares are released, and returns null when no move can be
 * built. Two such feedbacks count as the same placing zone when their step deltas match.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.core.grid.grsys.converter.Squares.SquaresGroups;
import com.cyderex.ide.core.grid.grsys.converter.Squares.SquaresGroups.SquaresGroup;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.grsys.commands.CommandCreationResult;
import com.cyderex.ide.ui.grid.grsys.commands.MoveCellsCommand;
import com.cyderex.ide.ui.grid.grsys.editparts.CellContentEditPart.CellContentFigure;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.swt.widgets.Control;

/**
 * Feedback whose ghost figure, tooltip and command are all fixed once the constructor returns;
 * afterwards only the step delta is compared or described.
 */
final class PlacingNoGrabbingFeedback extends AbstractPlacingFeedback {
  /**
   * Move measured in whole columns (x) and rows (y), not pixels; it starts as a copy of the
   * request's pixel delta and is then overwritten with the cell difference.
   */
  private final Point moveStepsDelta;

  private final String toolTipText;

  /**
   * Size of the tooltip text as measured against the viewer control, handed to the tooltip painter
   * at paint time.
   */
  private final Point textExt;

  PlacingNoGrabbingFeedback(final AbstractCellEditPart<?> cellEditPart,
      PlacingEditPolicy.PlacingLocationInfo placingLocationInfo, final IFigure feedbackLayer,
      final AbstractCellEditPart<?> targetCellEditPart) {
    Preconditions.checkNotNull(placingLocationInfo);
    Preconditions.checkNotNull(feedbackLayer);
    Preconditions.checkArgument(placingLocationInfo.request instanceof ChangeBoundsRequest, "Unsupported request %s",
        placingLocationInfo.request);

    final ChangeBoundsRequest changeBoundsRequest = (ChangeBoundsRequest) placingLocationInfo.request;

    final MFScrollingGraphicalViewer viewer = cellEditPart.getViewer();
    final Control ctrl = viewer.getControl();
    final double zoomLevel = viewer.getZoomManager().getZoom();

    int defaultColumnWidth = cellEditPart.defaultColumnWidth;
    int defaultRowHeight = cellEditPart.getCurrentRowHeight();

    // Pointer position mapped to a cell index: translated into the cell figure's coordinates,
    // shifted by the 10-pixel grid margin, then integer-divided by the default column width and
    // current row height. With width 40, x=130 gives (130-10)/40 = 3; division truncates toward
    // zero, so a point inside the margin such as x=5 still gives 0.
    Point currentCellCoordinates = placingLocationInfo.location.getCopy();
    cellEditPart.getFigure().translateToRelative(currentCellCoordinates);

    currentCellCoordinates.x -= 10;
    currentCellCoordinates.y -= 10;
    currentCellCoordinates.x /= defaultColumnWidth;
    currentCellCoordinates.y /= defaultRowHeight;

    List<?> editPartsToMove = changeBoundsRequest.getEditParts();
    Preconditions.checkNotNull(editPartsToMove);

    final List<IFigure> figuresToMove = Lists.newArrayList();
    // Content parts whose parent is an input core cell are not ghosted one by one; instead a
    // single rounded rectangle is drawn at the pointer's cell, using the padding and corner size
    // of the last such figure seen.
    final boolean hasFigureFromContainers;
    int graphPaddingFromContainer = 0;
    Dimension cornerFromContainer = new Dimension();
    {
      boolean flag = false;
      for (Object obj : editPartsToMove) {
        GraphicalEditPart editPart = (GraphicalEditPart) obj;
        IFigure figure = editPart.getFigure();
        if (editPart instanceof AbstractCellContentEditPart
            && ((AbstractCellContentEditPart) editPart).getParent().type == CellEditPartType.INPUT_CORE_CELL) {
          flag = true;
          graphPaddingFromContainer = ((CellContentFigure) figure).getGraphPadding();
          cornerFromContainer.setSize(((CellContentFigure) figure).getCornerDimensions());
        } else {
          figuresToMove.add(figure);
        }
      }
      hasFigureFromContainers = flag;
    }

    // Copied so the request's own delta is left untouched when x and y are replaced below.
    this.moveStepsDelta = changeBoundsRequest.getMoveDelta().getCopy();

    // Drag origin is the request location minus the pixel move delta, mapped to a cell index the
    // same way as the pointer so the two indices can be subtracted.
    Point startingCellCoordinates = changeBoundsRequest.getLocation().getCopy()
        .translate(this.moveStepsDelta.getCopy().negate());
    cellEditPart.getFigure().translateToRelative(startingCellCoordinates);

    startingCellCoordinates.x -= 10;
    startingCellCoordinates.y -= 10;
    startingCellCoordinates.x /= defaultColumnWidth;
    startingCellCoordinates.y /= defaultRowHeight;

    // Step delta is the difference of the two cell indices, e.g. origin column 1 and pointer
    // column 3 give x = 2.
    Point diff = new Point(currentCellCoordinates.x - startingCellCoordinates.x, currentCellCoordinates.y
        - startingCellCoordinates.y);

    this.moveStepsDelta.x = diff.x;
    this.moveStepsDelta.y = diff.y;

    // Steps converted back to screen pixels for the ghosts: 2 columns of width 40 at zoom 1.5
    // shift them by 120 pixels.
    final Point moveDelta = this.moveStepsDelta.getCopy().scale(defaultColumnWidth, defaultRowHeight);
    moveDelta.scale(zoomLevel);

    final Map<IFigure, Rectangle> boundsMap = Maps.newHashMap();
    // Each ghost is the figure's bounds minus its graph padding, taken to absolute coordinates,
    // shifted by the pixel delta, then expressed in feedback layer coordinates so it paints where
    // the figure would land.
    for (IFigure f : figuresToMove) {
      if (f == null) {
        continue;
      }
      Rectangle fb = f.getBounds().getCopy();
      if (f instanceof CellContentFigure) {
        CellContentFigure cellContentFigure = (CellContentFigure) f;
        int graphPadding = cellContentFigure.getGraphPadding();
        fb.shrink(graphPadding, graphPadding);
      }

      // drawn bounds exclude the last pixel column and row
      fb.width--;
      fb.height--;
      f.translateToAbsolute(fb);
      fb.translate(moveDelta.x, moveDelta.y);
      feedbackLayer.translateToRelative(fb);

      boundsMap.put(f, fb);
    }

    // The container ghost sits at the pointer's cell itself rather than at an offset, and is
    // computed in the target cell figure's coordinates.
    final Rectangle rectangleFromContainer = new Rectangle(
        10 + currentCellCoordinates.x * defaultColumnWidth,
        10 + currentCellCoordinates.y * defaultRowHeight,
        defaultColumnWidth,
        defaultRowHeight);
    rectangleFromContainer.shrink(graphPaddingFromContainer, graphPaddingFromContainer);
    // drawn bounds exclude the last pixel column and row
    rectangleFromContainer.width--;
    rectangleFromContainer.height--;
    targetCellEditPart.getFigure().translateToAbsolute(rectangleFromContainer);
    feedbackLayer.translateToRelative(rectangleFromContainer);

    // All fills use the ghost alpha; the tooltip reads toolTipText and textExt from this feedback
    // when painting, so assigning them after this point still reaches the painter.
    RectangleFigure figure = new RectangleFigure() {
      @Override
      public void paintFigure(Graphics graphics) {
        graphics.setAlpha(EditPolicyUtility.GHOST_ALPHA);
        super.paintFigure(graphics);

        for (Entry<IFigure, Rectangle> entry : boundsMap.entrySet()) {
          IFigure f = entry.getKey();
          Rectangle b = entry.getValue().getCopy();

          if (f instanceof CellContentFigure) {
            CellContentFigure cellContentFigure = (CellContentFigure) f;
            Dimension corner = cellContentFigure.getCornerDimensions();
            graphics.fillRoundRectangle(b, corner.width, corner.height);
          } else {
            graphics.fillRectangle(b);
          }
        }

        if (hasFigureFromContainers) {
          graphics.fillRoundRectangle(rectangleFromContainer, cornerFromContainer.width, cornerFromContainer.height);
        }

        if (isReady()) {
          EditPolicyUtility.showToolTipFigure(this, toolTipText, textExt, ctrl, graphics, viewer);
        }
      }
    };
    // Covering the whole feedback layer lets ghosts be drawn anywhere on it; fill and outline are
    // off so only paintFigure's own drawing shows.
    figure.setBounds(feedbackLayer.getBounds().getCopy());
    figure.setFill(false);
    figure.setOutline(false);

    EditPolicyUtility.makeGhostShape(figure);

    this.setFigure(figure);

    toolTipText = "Move" //$NON-NLS-N$
        + "\n(hold CTRL to place and/or split the element)"; //$NON-NLS-N$
    textExt = EditPolicyUtility.computeToolTipTextExtension(toolTipText, ctrl);

    // The command receives a copy of the step delta; a zero delta yields the hide-feedback result
    // instead of a command.
    setCommandCreationResult(createCommand(changeBoundsRequest, targetCellEditPart, this.moveStepsDelta.getCopy()));
  }

  @Override
  public boolean hasSamePlacingZone(IPlacingFeedback other) {
    if (!(other instanceof PlacingNoGrabbingFeedback)) {
      return false;
    }
    return Objects.equal(moveStepsDelta, ((PlacingNoGrabbingFeedback) other).moveStepsDelta);
  }

  @Override
  protected String getDescription() {
    return moveStepsDelta.toString();
  }

  private static CommandCreationResult createCommand(final ChangeBoundsRequest changeBoundsRequest,
      AbstractCellEditPart<?> targetCellEditPart, final Point moveStepsDelta) {
    // A null or zero step delta means nothing moves, so the feedback is hidden rather than
    // offering a command.
    if (moveStepsDelta == null || (moveStepsDelta.x == 0 && moveStepsDelta.y == 0)) {
      return CommandCreationResult.DEFAULT_HIDE_FEEDBACK;
    }

    ICell targetCell = targetCellEditPart.getModelCell();
    if (targetCell == null) {
      return null;
    }

    GridCell myCell = (GridCell) targetCellEditPart.getGridHelper().getGridItem(targetCell);
    if (myCell == null) {
      return null;
    }

    // Working copy of the parent's free squares; the squares of each moved cell are added to it,
    // because the move releases them.
    SquaresGroup freeSquaresGroup = targetCellEditPart.getParent().getFreeSquaresGroup().getCopy();

    SquaresGroup used = freeSquaresGroup.getSquaresGroups().get();

    List<?> editParts = changeBoundsRequest.getEditParts();
    if (editParts == null || editParts.isEmpty()) {
      return null;
    }

    Collection<ICell> cellsToMove = Sets.newHashSet();
    for (Object obj : editParts) {
      EditPart srcEditPart = (EditPart) obj;

      AbstractCellEditPart<?> cellEditPart = null;
      if (srcEditPart instanceof AbstractCellContentEditPart) {
        cellEditPart = ((AbstractCellContentEditPart) srcEditPart).getParent();
        if (cellEditPart.type == CellEditPartType.CELL_WITHOUT_GRID) {
          srcEditPart = cellEditPart;
        }
      } else if (srcEditPart instanceof AbstractCellEditPart) {
        cellEditPart = (AbstractCellEditPart<?>) srcEditPart;
      }

      // Only cell parts are moved; a content part whose parent has a grid stays a content part,
      // and that makes the whole command fail below.
      if (srcEditPart instanceof AbstractCellEditPart) {
        SquaresGroup usedSquaresGroup = cellEditPart.getUsedSquaresGroup();
        Preconditions.checkNotNull(usedSquaresGroup);
        freeSquaresGroup.or(usedSquaresGroup);

        usedSquaresGroup = usedSquaresGroup.getCopy();

        // Insets carry the step delta to fillSquaresGroup for the cell's squares at the moved
        // position: dx=2, dy=-1 gives left -2, right 2, top 1, bottom -1.
        Insets insets = new Insets();
        insets.left -= moveStepsDelta.x;
        insets.right += moveStepsDelta.x;
        insets.top -= moveStepsDelta.y;
        insets.bottom += moveStepsDelta.y;

        // Any failure while filling the squares aborts with no command.
        try {
          SquaresGroups.fillSquaresGroup(usedSquaresGroup,
            ((AbstractCellEditPart<?>) cellEditPart).getMyGridCell(),
            insets.top,
            insets.left,
            insets.bottom,
            insets.right);
        } catch (Throwable e) {
          return null;
        }

        usedSquaresGroup.setUnmodifiable();

        used.or(usedSquaresGroup);

        Object srcModel;
        if (srcEditPart instanceof ContainerWithGridEditPart) {
          srcModel = ((ContainerWithGridEditPart) srcEditPart).getMyGridCell().modelCell;
        } else {
          srcModel = srcEditPart.getModel();
        }
        // The model must be both an IMFElement and an ICell; otherwise a warning is logged and no
        // command is built.
        if (!(srcModel instanceof IMFElement)) {
          Logs.logWarning(srcModel + " is not an instance of  " + IMFElement.class, WRUIPlugin.getDefault().getBundle());
          return null;
        }
        IMFElement elementToMove = (IMFElement) srcModel;

        if (!(srcModel instanceof ICell)) {
          Logs.logWarning(srcModel + " is not an instance of  " + ICell.class, WRUIPlugin.getDefault().getBundle());
          return null;
        }
        cellsToMove.add((ICell) elementToMove);
        continue;
      }

      if (srcEditPart instanceof AbstractCellContentEditPart) {
        return null;
      }
    }
    if (used != null) {
      used.setUnmodifiable();
    }
    if (freeSquaresGroup != null) {
      freeSquaresGroup.setUnmodifiable();
    }

    // No movable cells were found, so there is nothing to command.
    if (cellsToMove.isEmpty()) {
      return null;
    }

    // The move is allowed only if every square the moved cells need is free, i.e. used AND free
    // must equal used.
    if (!used.equals(used.getCopy().and(freeSquaresGroup))) {
      return null;
    }

    // Every moved grid cell gets the same step delta, and the command works in the target cell's
    // parent grid.
    final MoveCellsCommand cmd = new MoveCellsCommand(cellsToMove, new Function<GridCell, Point>() {

      @Override
      public Point apply(GridCell input) {
        return moveStepsDelta;
      }
    }, myCell.parentGrid);
    cmd.setEditPartViewer(targetCellEditPart.getViewer());
    return CommandCreationResult.get(cmd);
  }
}
