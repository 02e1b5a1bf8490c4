/*
 * Moves a non-empty set of model elements or cells onto a target grid cell, either into that cell
 * itself or into new rows created above or below it, and records every model change as paired undo
 * and redo operations. The constructor captures the target and takes the column count from its
 * grid. place picks or creates a destination cell, then hands off by replacing mode to a helper or
 * to a cell-move command. In the separated mode it first works out, from a squares group covering
 * the moved cells, how many rows they span and how far to shift them, so that MoveCellsCommand
 * keeps their relative row positions; a post-update on the parent grid ends the sequence.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.ide.core.grid.Grid;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.Squares;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.ui.grid.grsys.editparts.PlacingZone;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.geometry.Point;

final class ElementsPlacer {

  private final Collection<IMFElement> elementsToMove;

  private final GridCell myTargetCell;

  private final ICell targetCell;

  private final ReplacingMode mode;

  private final PlacingZone placingZone;

  /**
   * Width of the destination cell created for the non-INSIDE zones; it is the full column count of
   * the target's grid, so the new rows span the whole grid.
   */
  private final int requiredColumnsCount;

  ElementsPlacer(Collection<IMFElement> elementsToMove, GridCell myTargetCell,
      ReplacingMode mode, PlacingZone placingZone) {
    Preconditions.checkNotNull(myTargetCell);
    Preconditions.checkNotNull(elementsToMove);
    Preconditions.checkArgument(!elementsToMove.isEmpty());
    Preconditions.checkNotNull(mode);
    Preconditions.checkNotNull(placingZone);
    this.elementsToMove = elementsToMove;
    this.myTargetCell = myTargetCell;
    this.targetCell = myTargetCell.modelCell;
    Preconditions.checkNotNull(targetCell);
    this.mode = mode;
    this.placingZone = placingZone;
    this.requiredColumnsCount = myTargetCell.parentGrid.columnCount;
    Preconditions.checkArgument(requiredColumnsCount > 0);
  }

  public void place(List<IMFOperation> undoOperations,
      List<IMFOperation> redoOperations, IMFRootElement rootElement,
      Class<?> sourceClass, MFUpdater.MFUpdaterDebugInfo debugInfo) {
    // Assumes the target cell sits in a row whose parent is the grid; this grid receives the final
    // post-update and is used to look up the Grid view item for the move.
    final IGrid parentGrid = (IGrid) targetCell.getParentElement().getParentElement();
    Point moveStepsDelta = null;
    Collection<ICell> cellsToMove = Sets.newHashSet();
    Map<ICell, Integer> oldRelativeRowIndexes = Maps.newHashMap();
    final ICell destinationCell;
    if (placingZone == PlacingZone.INSIDE) {
      destinationCell = targetCell;
      // Separated mode needs new rows and a step delta, which only the non-INSIDE branch computes,
      // so INSIDE is rejected for it.
      Preconditions.checkState(mode != ReplacingMode.REPLACE_CONTENT_ELEMENTS_SEPARATED);
    } else {
      // Stays 1 for every mode except separated, which widens it to the rows the moved cells
      // occupy.
      int requiredRowsCount = 1;
      if (mode == ReplacingMode.REPLACE_CONTENT_ELEMENTS_SEPARATED) {
        Preconditions.checkState(
            placingZone == PlacingZone.DOWN_ROW || placingZone == PlacingZone.UP_ROW,
            "Invalid placing zone %s", placingZone);
        final Squares squareProvider = new Squares(myTargetCell.parentGrid.rowCount,
            myTargetCell.parentGrid.columnCount);
        // The group starts empty from the provider and is OR-ed with the squares of each moved
        // cell, giving the union of their footprints.
        final Squares.SquaresGroups.SquaresGroup group = squareProvider.squaresGroups.get();
        for (IMFElement elementToMove : elementsToMove) {
          final ICell cellToMove;
          if (elementToMove instanceof ICell) {
            cellToMove = (ICell) elementToMove;
          } else {
            // A non-cell element stands for the cell that contains it, so two elements of one cell
            // add that cell once to the set.
            cellToMove = (ICell) elementToMove.getParentElement();
          }
          cellsToMove.add(cellToMove);
          GridCell myGridCellToMove = (GridCell) myTargetCell.gridHelper.getGridItem(cellToMove);
          group.or(Squares.SquaresGroups.fillSquaresGroup(squareProvider.squaresGroups.get(), myGridCellToMove));
        }
        group.setUnmodifiable();
        Preconditions.checkState(!group.isEmpty(), "Invalid empty group");
        int firstRow = -1;
        int lastRow = -1;
        // Finds the first and last rows with any occupied square; for example, squares in rows 2
        // and 4 give firstRow 2, lastRow 4 and requiredRowsCount 3.
        for (int row = 0; row < group.rowCount; ++row) {
          if (group.getRowCode(row) > 0) {
            if (firstRow < 0) {
              lastRow = row;
              firstRow = row;
            } else {
              lastRow = Math.max(lastRow, row);
            }
          }
        }
        Preconditions.checkState(lastRow >= firstRow, "Invalid rows %s to %s", firstRow, lastRow);
        requiredRowsCount = 1 + lastRow - firstRow;
        int myTargetCellRowIndex;
        if (placingZone == PlacingZone.UP_ROW) {
          myTargetCellRowIndex = myTargetCell.rowIndex;
        } else if (placingZone == PlacingZone.DOWN_ROW) {
          // DOWN_ROW inserts just below the target's last spanned row: rowIndex 3 with rowSpan 2
          // gives 5.
          myTargetCellRowIndex = myTargetCell.rowIndex + myTargetCell.rowSpan;
        } else {
          throw new IllegalStateException();
        }
        // Row shift from the moved block's first row to the insertion row, before any rows are
        // created.
        moveStepsDelta = new Point(0, myTargetCellRowIndex - firstRow);
        if (moveStepsDelta.y <= 0) {
          // At or above the moved cells, the new rows come first (they are created at 126, before
          // the move), so the shift grows by their count: firstRow 5, insertion at 2 and 3 rows
          // give -3, then -6.
          moveStepsDelta.y -= requiredRowsCount;
        } else {
          // Below the moved cells, each cell's row offset within the block is recorded now, before
          // rows are created, so it can be compared after creation.
          final List<IRow> rows = myTargetCell.parentGrid.modelGrid.getRowList();
          for (ICell cellToMove : cellsToMove) {
            final IMFElement row = cellToMove.getParentElement();
            final int rowIndex = rows.indexOf(row);
            oldRelativeRowIndexes.put(cellToMove, rowIndex - firstRow);
          }
        }
      }
      // Creates the requiredRowsCount by requiredColumnsCount destination and adds its creation to
      // the undo and redo lists.
      destinationCell = DestinationCellCreator.createNewDestionCell(myTargetCell,
          placingZone, undoOperations, redoOperations, requiredRowsCount,
          requiredColumnsCount);
    }
    Preconditions.checkNotNull(destinationCell);
    if (mode == ReplacingMode.REPLACE_SINGLE_CONTAINER) {
      // Only the first element is moved in this mode, and it must be a cell.
      PlacingElementsCommandHelper.moveSingleContainer((ICell) elementsToMove.iterator().next(),
          destinationCell, undoOperations, redoOperations);
    } else if (mode == ReplacingMode.REPLACE_CONTENT_ELEMENTS_TOGETHER) {
      PlacingElementsCommandHelper.moveContentElementsIntoSameCell(
          elementsToMove, destinationCell, undoOperations, redoOperations);
    } else if (mode == ReplacingMode.REPLACE_CONTENT_ELEMENTS_SEPARATED) {
      Preconditions.checkNotNull(moveStepsDelta);
      Preconditions.checkState(cellsToMove != null && !cellsToMove.isEmpty());
      GridHelper gridHelper = new GridHelper(myTargetCell.gridHelper.genericPageLike);
      Grid myParentGrid = (Grid) gridHelper.getGridItem(parentGrid);
      final Map<ICell, Integer> newRelativeRowIndexes = Maps.newHashMap();
      // Filled only when the shift was positive; otherwise every cell gets the same base shift.
      if (!oldRelativeRowIndexes.isEmpty()) {
        final List<IRow> rows = myTargetCell.parentGrid.modelGrid.getRowList();
        // Row positions are read again here because the destination creation above may have
        // inserted rows among the moved cells.
        int newFirstRow = Integer.MAX_VALUE;
        for (ICell cellToMove : cellsToMove) {
          final IMFElement row = cellToMove.getParentElement();
          final int rowIndex = rows.indexOf(row);
          newFirstRow = Math.min(newFirstRow, rowIndex);
        }
        for (ICell cellToMove : cellsToMove) {
          final IMFElement row = cellToMove.getParentElement();
          final int rowIndex = rows.indexOf(row);
          newRelativeRowIndexes.put(cellToMove, rowIndex - newFirstRow);
        }
      }
      // Both maps are empty, or both hold one entry per moved cell.
      Preconditions.checkState(oldRelativeRowIndexes.size() == newRelativeRowIndexes.size());
      // Each call to the function copies this base, so no per-cell adjustment leaks into the next
      // cell.
      final Point baseMoveStepsDelta = moveStepsDelta.getCopy();
      new MoveCellsCommand(cellsToMove, new Function<GridCell, Point>() {
        @Override
        public Point apply(GridCell gridCell) {
          Point pt = baseMoveStepsDelta.getCopy();
          if (oldRelativeRowIndexes.isEmpty()) {
            return pt;
          }
          ICell cell = gridCell.modelCell;
          int oldDelta = oldRelativeRowIndexes.get(cell);
          int newDelta = newRelativeRowIndexes.get(cell);
          // Makes up for rows inserted inside the block: an old offset of 2 that became 4 lowers y
          // by 2, so the cell lands in the same relative row.
          pt.y -= newDelta - oldDelta;
          return pt;
        }

      }, myParentGrid).move(undoOperations, redoOperations, rootElement);
    } else {
      throw new IllegalStateException("Missing mode");
    }
    // Runs after all moves so the parent grid is updated once over the complete set of changes.
    Operations.postUpdate(parentGrid, undoOperations, redoOperations, rootElement,
        false, sourceClass, debugInfo);
  }
}
