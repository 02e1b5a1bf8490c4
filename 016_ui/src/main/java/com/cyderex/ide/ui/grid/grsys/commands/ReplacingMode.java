/*
 * Chooses how dragged elements are placed relative to a target cell, or returns null when the drop
 * is unsupported. computeMode runs a series of rejection checks on the zone, the target cell and
 * each element. If none rejects, it picks a mode from the zone: row zones keep elements separated,
 * other zones keep them together.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.ui.grid.grsys.editparts.PlacingZone;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.runtime.CoreException;

enum ReplacingMode {
  REPLACE_SINGLE_CONTAINER,
  REPLACE_CONTENT_ELEMENTS_TOGETHER,
  REPLACE_CONTENT_ELEMENTS_SEPARATED;
  
  
  static final ReplacingMode computeMode(Collection<IMFElement> elementsToMove, GridCell myTargetCell, PlacingZone placingZone) {
    if (placingZone == null) {
      logUnsupportedMode("Missing placing zone");
      return null;
    }

    if (placingZone == PlacingZone.OUT_OF_VIEW) return null;
    
    // Side zones need room to split the target, so a cell spanning a single column is refused.
    if ((placingZone == PlacingZone.LEFT || placingZone == PlacingZone.RIGHT) && myTargetCell.columnSpan < 2) {
      logUnsupportedMode("Not enough space");
      return null;
    }

    if ((placingZone == PlacingZone.UP_ROW || placingZone == PlacingZone.DOWN_ROW)) {
      try {
        // Used only as a probe: if the adjacent row cannot be obtained, a row zone is unsupported.
        DestinationCellCreator.retrieveNextRow(myTargetCell, placingZone);
      } catch (CoreException e) {
        logUnsupportedMode("Cannot insert a new row");
        return null;
      }
    }

    IGrid grid = GridHelper.getAncestorGrid(myTargetCell.modelCell);
    if (grid == null) {
      logUnsupportedMode("Missing parent owner grid");
      return null;
    }    
    
    if (elementsToMove == null)
      elementsToMove = Collections.<IMFElement> emptySet();

    boolean isMultiElements = elementsToMove.size() > 1;
    boolean canPlaceSeparated = placingZone == PlacingZone.DOWN_ROW || placingZone == PlacingZone.UP_ROW;
    for (IMFElement elementToMove : elementsToMove) {
      if (elementToMove == null)
        continue;
      if (elementToMove.getRootElement() == null)
        continue;

      IGrid elementGrid = GridHelper.getAncestorGrid(elementToMove);
      // Each element must sit under the very same grid instance as the target; null elements and
      // elements detached from a root are skipped.
      if (elementGrid != grid) {
        logUnsupportedMode("Invalid parent owner grid");
        return null;
      }

      if (elementToMove instanceof ICell) {
        if (isMultiElements && !canPlaceSeparated) {
          logUnsupportedMode("Cannot replace multi cells");
          return null;
        }
        // A cell qualifies only if it is not a core cell and its only child is a grid.
        ICell cellToMove = (ICell) elementToMove;
        if (GridType.CELL == GridType.getParentGridType(cellToMove)) {
          logUnsupportedMode("Cannot replace a core cell");
          return null;
        }
        
        IMFElement onlyChild = GridType.getOnlyChild(cellToMove);
        if (!(onlyChild instanceof IGrid)){
          logUnsupportedMode("Cannot replace a simple cell");
          return null;
        }
        
        if (placingZone == PlacingZone.INSIDE && !myTargetCell.modelCell.isEmpty()) {
          logUnsupportedMode("Cannot replace a cell into a non empty simple cell");
          return null;
        }
        
        // Outside row zones the first acceptable cell decides the result at once, so later
        // elements are not inspected.
        if (!canPlaceSeparated) return REPLACE_SINGLE_CONTAINER;
      }else if (!(elementToMove.getParentElement() instanceof ICell)) {
        logUnsupportedMode("Invalid parent element");
        return null;
      }
    }

    // Dropping inside requires the target to be empty or to hold only a grid.
    if (placingZone == PlacingZone.INSIDE) {
      IMFElement targetOnlyChild = GridType.getOnlyChild(myTargetCell.modelCell);
      if (targetOnlyChild!=null && !(targetOnlyChild instanceof IGrid)) {
        logUnsupportedMode("Cannot replace elements into a simple non empty cell");
        return null;
      }
    }     
    
    // An empty selection passes every check and reaches this point.
    if (canPlaceSeparated)
      return REPLACE_CONTENT_ELEMENTS_SEPARATED;
    else
      return REPLACE_CONTENT_ELEMENTS_TOGETHER;
  }
  
  private static final void logUnsupportedMode(String msg) {
    boolean log = "".equals("x");
    if (log)
      System.err.println(msg);
  }
}
