/*
 * Removes the row that holds a given cell and restores it on undo. The constructor keeps the
 * following row as the undo insertion point and lists the cells in earlier rows whose rowspan
 * reaches into the removed row. Execute deletes the row and shrinks those spans by one, writing a
 * span of 1 as a removed attribute. Undo reinserts the row and rewrites each original span.
 */
package com.cyderex.ide.ui.grid.std.commands;

import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.ui.commands.AbstractChangeGridStructureCommand;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.math.NumberUtils;

public final class RemoveRowCommand extends AbstractChangeGridStructureCommand {

  private IRow row;
  private IGrid grid;
  private IRow nextRow;
  private List<Pair<ICell, Integer>> rowSpans;

  public RemoveRowCommand(ICell cell) {
    super(cell);
    setLabel("Remove Row");
    row = (IRow) cell.getParentElement();
    grid = (IGrid) row.getParentElement();
    List<IRow> rows = grid.getRowList();
    int rowCount = rows.size();
    int rowIndex = rows.indexOf(row);
    // The last row has no successor, so nextRow stays null and undo appends the row.
    if (rowIndex < rowCount - 1) {
      nextRow = rows.get(rowIndex + 1);
    }
    rowSpans = new ArrayList<Pair<ICell, Integer>>();
    for (int i = 0; i < rowIndex; i++) {
      IRow prevRow = rows.get(i);
      for (ICell prevCell : prevRow.getCellList()) {
        int rowSpan = NumberUtils.toInt(prevCell.valueOf("@rowspan"), 1);
        // A missing rowspan counts as 1. A cell in row 0 with rowspan 3 covers rows 0 to 2, so
        // removing row 2 gives 0 + 3 > 2 and the cell is recorded; removing row 3 does not.
        if (i + rowSpan > rowIndex) {
          rowSpans.add(new Pair<ICell, Integer>(prevCell, rowSpan));
        }
      }
    }
  }

  @Override
  public final void execute() {
    delete(row);
    for (Pair<ICell, Integer> pair : rowSpans) {
      int newRowSpan = pair.second - 1;
      if (newRowSpan == 1) {
        setAttribute(pair.first, "rowspan", null);
      } else {
        setAttribute(pair.first, "rowspan", Integer.toString(newRowSpan));
      }
    }
    fEndOperationSession();
    select(grid);
  }

  @Override
  public final void undo() {
    addChild(row, grid, nextRow);
    for (Pair<ICell, Integer> pair : rowSpans) {
      setAttribute(pair.first, "rowspan", Integer.toString(pair.second));
    }
    fEndOperationSession();
    select(grid);
  }

  @Override
  public final void redo() {
    execute();
  }
}
