/*
 * Names the zones around a target cell where a dragged or new element can be placed, each with an
 * optional fixed tooltip. getToolTipText chooses the text, which for LEFT_COLUMN, RIGHT_COLUMN and
 * OUT_OF_VIEW is null.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Preconditions;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.ui.grid.views.GridTreeNodes;

public enum PlacingZone {
  INSIDE, UP("Place above"), DOWN("Place below"), LEFT("Split and place left"), RIGHT("Split and place right"), UP_ROW, DOWN_ROW, LEFT_COLUMN, RIGHT_COLUMN, OUT_OF_VIEW;

  private final String defaultToolTipText;

  private PlacingZone() {
    this(null);
  }

  private PlacingZone(String defaultToolTipText) {
    this.defaultToolTipText = defaultToolTipText;
  }

  /**
   * INSIDE depends on whether the cell is empty, and placing a cell container pool node into an
   * empty cell must not be a move; the row zones depend only on isMoving.
   */
  String getToolTipText(AbstractCellEditPart<?> cellEditPart, Object poolNode, boolean isMoving) {
    if (this == INSIDE) {
      ICell cell = cellEditPart.getModelCell();
      if (cell.isEmpty()) {
        if (poolNode instanceof GridTreeNodes.CellContainer) {
          Preconditions.checkArgument(!isMoving);
        }
        return "Place";
      } else {
        return "Place into Cell";
      }
    } else if (this == PlacingZone.UP_ROW || this == PlacingZone.DOWN_ROW) {
      if (isMoving) {
        return "Place into new row";
      } else {
        return "Insert in new row";
      }
    } else {
      return defaultToolTipText;
    }
  }
}
