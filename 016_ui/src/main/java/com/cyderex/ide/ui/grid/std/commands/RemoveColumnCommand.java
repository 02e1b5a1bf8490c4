/*
 * Removes one grid column, given any cell in it, and restores it on undo. The constructor records
 * the cell at the same list index in each row, that cell's parent row, and every earlier cell
 * whose colspan reaches into the column. Execute deletes those cells and shrinks the recorded
 * spans by one; undo reinserts the cells and rewrites the original spans. When the first row has a
 * single cell, all rows are deleted as well.
 */
package com.cyderex.ide.ui.grid.std.commands;

import com.google.common.collect.Lists;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.ui.commands.AbstractChangeGridStructureCommand;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.math.NumberUtils;

public final class RemoveColumnCommand extends AbstractChangeGridStructureCommand {

  private IRow row;
  private int cellIndex;
  private List<ICell> cells;
  private List<IRow> rows;
  private List<IRow> parentRows;
  private IGrid grid;
  private List<Pair<ICell, Integer>> colSpans;
  private boolean removeRowsFlag = false;

  public RemoveColumnCommand(ICell cell) {
    super(cell);
    setLabel("Remove Column");
    cells = Lists.newArrayList();
    parentRows = Lists.newArrayList();
    row = (IRow) cell.getParentElement();
    grid = (IGrid) cell.getParentElement().getParentElement();
    // The column index is the cell's position in its own row's list, and the same index is used
    // for every row.
    cellIndex = row.getCellList().indexOf(cell);
    rows = grid.getRowList();
    for (IRow currentRow : rows) {
      List<ICell> rowCells = currentRow.getCellList();
      ICell currentCell = rowCells.get(cellIndex);
      cells.add(currentCell);
      parentRows.add((IRow) currentCell.getParentElement());
    }
    // Only the first row's width is checked: a one-column grid loses all of its rows.
    removeRowsFlag = !rows.isEmpty() && rows.get(0).getCellList().size() == 1;
    colSpans = new ArrayList<Pair<ICell, Integer>>();
    for (IRow currentRow : rows) {
      List<ICell> rowCells = currentRow.getCellList();
      for (int j = 0; j < cellIndex; j++) {
        ICell prevCell = rowCells.get(j);
        // A missing or unparseable colspan counts as 1. A cell at index 1 with colspan 3 covers
        // columns 1 to 3, so removing column 2 gives 1 + 3 > 2 and the cell is recorded.
        int colSpan = NumberUtils.toInt(prevCell.valueOf("@colspan"), 1);
        if (j + colSpan > cellIndex) {
          colSpans.add(new Pair<ICell, Integer>(prevCell, colSpan));
        }
      }
    }
  }

  @Override
  public final void execute() {
    for (IRow currentRow : rows) {
      ICell currentCell = currentRow.getCellList().get(cellIndex);
      delete(currentCell);
    }
    for (Pair<ICell, Integer> pair : colSpans) {
      int newColSpan = pair.second - 1;
      // Shrinking to 1 removes the attribute instead of writing "1".
      if (newColSpan == 1) {
        setAttribute(pair.first, "colspan", null);
      } else {
        setAttribute(pair.first, "colspan", Integer.toString(newColSpan));
      }
    }
    if (removeRowsFlag) {
      for (IRow currentRow : rows) {
        delete(currentRow);
      }
    }
    fEndOperationSession();
    select(grid);
  }

  @Override
  public final void undo() {
    // Rows come back first, appended at the end of the grid, so the cells have parents to return
    // to.
    if (removeRowsFlag) {
      for (IRow row : rows) {
        addChild(row, grid, null);
      }
    }
    int i = 0;
    for (ICell currentCell : cells) {
      IRow parentRow = parentRows.get(i);
      List<ICell> rowCells = parentRow.getCellList();
      ICell sibling = null;
      // Reinserts before the cell that now sits at the old index, or appends when the row is
      // shorter than that.
      if (cellIndex <= rowCells.size() - 1) {
        sibling = rowCells.get(cellIndex);
      }
      addChild(currentCell, parentRow, sibling);
      i++;
    }
    for (Pair<ICell, Integer> pair : colSpans) {
      setAttribute(pair.first, "colspan", Integer.toString(pair.second));
    }
    fEndOperationSession();
    select(grid);
  }

  @Override
  public final void redo() {
    execute();
  }
}
