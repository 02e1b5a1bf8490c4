/*
 * Merges a rectangular block of selected grid cells into one cell, with undo and redo. The
 * constructor scans the grid in row-major order and marks every position each selected cell covers
 * through its spans. It then checks that the selection's bounding box is fully covered, and
 * snapshots the old spans and each non-top cell's layout items. Execute moves those items into the
 * first selected cell and gives it a span the size of the box; undo moves them back and rewrites
 * the saved span strings.
 */
package com.cyderex.ide.ui.grid.std.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.IWebMLElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MergeCellsCommand extends AbstractMFCommand {

  private boolean invalidGrid;
  private boolean invalidSelection;
  private ICell topCell;
  private int newRowSpan;
  private int newColSpan;
  /**
   * Original span attribute strings of every selected cell that spans more than one row or column,
   * plus the top cell, so that undo can write them back.
   */
  private Map<ICell, SpanInfo> oldSpans;
  /**
   * One entry per selected cell other than the top cell, each holding the layout items that cell
   * had when the command was built.
   */
  private List<ChildrenInfo> oldChildren;

  public MergeCellsCommand(Set<ICell> selectedCells) {
    super((IMFElement) selectedCells.iterator().next());
    setLabel("Merge Cells");
    try {
      IGrid grid = (IGrid) selectedCells.iterator().next().getParentElement().getParentElement();
      List<IRow> rows = grid.getRowList();
      int rowCount = rows.size();
      // The column count comes from the first row, and position j in each row's cell list is
      // treated as grid column j.
      int columnCount = rows.get(0).getCellList().size();
      boolean[][] selected = new boolean[rowCount][columnCount];
      int minRow = Integer.MAX_VALUE;
      int maxRow = -1;
      int minCol = Integer.MAX_VALUE;
      int maxCol = -1;
      oldSpans = new HashMap<ICell, SpanInfo>();
      Set<ICell> visitedCell = new HashSet<ICell>();
      oldChildren = new ArrayList<ChildrenInfo>();
      for (int i = 0; i < rowCount; i++) {
        IRow row = rows.get(i);
        List<ICell> cells = row.getCellList();
        for (int j = 0; j < columnCount; j++) {
          ICell cell = cells.get(j);
          if (selectedCells.contains(cell)) {
            // The scan is row-major, so the top cell is the first selected cell met, and it is the
            // cell that receives all content.
            if (topCell == null) {
              topCell = cell;
            }
            int rowSpan = GridCell.getSpan(cell, true);
            int colSpan = GridCell.getSpan(cell, false);
            // Marks every grid position the cell covers. A span reaching past the grid edge
            // throws, and the catch below turns that into an invalid grid.
            for (int p = 0; p < rowSpan; p++) {
              for (int q = 0; q < colSpan; q++) {
                selected[i + p][j + q] = true;
                if (cell != topCell && !visitedCell.contains(cell)) {
                  oldChildren.add(new ChildrenInfo(cell));
                  visitedCell.add(cell);
                }
              }
            }
            if (rowSpan > 1 || colSpan > 1) {
              oldSpans.put(cell, new SpanInfo(cell));
            }
            minRow = Math.min(minRow, i);
            // Grows the bounding box by the far edge of the span: a cell at row 1 with rowspan 2
            // pushes maxRow to 2.
            maxRow = Math.max(maxRow, i + rowSpan - 1);
            minCol = Math.min(minCol, j);
            maxCol = Math.max(maxCol, j + colSpan - 1);
          }
        }
      }

      // The top cell is recorded even when it has no span, because execute overwrites its span
      // attributes.
      oldSpans.put(topCell, new SpanInfo(topCell));

      if (!invalidGrid) {
        newRowSpan = maxRow - minRow + 1;
        newColSpan = maxCol - minCol + 1;
        // Any uncovered position inside the box rejects the selection. Picking only (0,0) and
        // (1,1) of a plain 2x2 grid gives a box of rows 0-1 and columns 0-1, and (0,1) stays
        // unmarked.
        for (int i = minRow; i <= maxRow; i++) {
          for (int j = minCol; j <= maxCol; j++) {
            if (!selected[i][j]) {
              invalidSelection = true;
              return;
            }
          }
        }
      }
    } catch (Throwable e) {
      invalidGrid = true;
    }
  }

  public boolean isInvalidGrid() {
    return invalidGrid;
  }

  public boolean isInvalidSelection() {
    return invalidSelection;
  }

  @Override
  public boolean canExecute() {
    if (invalidGrid || invalidSelection) {
      return false;
    }
    return true;
  }

  @Override
  public final void execute() {
    // Moves every other selected cell's content into the top cell, using the lists captured at
    // construction.
    for (ChildrenInfo childrenInfo : oldChildren) {
      for (IWebMLElement child : childrenInfo.children) {
        delete(child);
        addChild(child, topCell, null);
      }
    }
    // Spanned cells other than the top cell lose their spans, so they no longer claim part of the
    // merged area.
    for (ICell cell : oldSpans.keySet()) {
      if (cell != topCell) {
        setAttribute(cell, "rowspan", null);
        setAttribute(cell, "colspan", null);
      }
    }
    // A span of 1 is written as a removed attribute rather than "1". A box of 2 rows by 3 columns
    // yields rowspan "2" and colspan "3".
    if (newRowSpan > 1) {
      setAttribute(topCell, "rowspan", Integer.toString(newRowSpan));
    } else {
      setAttribute(topCell, "rowspan", null);
    }
    if (newColSpan > 1) {
      setAttribute(topCell, "colspan", Integer.toString(newColSpan));
    } else {
      setAttribute(topCell, "colspan", null);
    }
    endOperationSession();
    select(topCell);
  }

  @Override
  public final void undo() {
    for (ChildrenInfo childrenInfo : oldChildren) {
      for (IWebMLElement child : childrenInfo.children) {
        delete(child);
        addChild(child, childrenInfo.cell, null);
      }
    }
    // Writes back the exact strings read at construction, including the top cell's.
    for (Map.Entry<ICell, SpanInfo> entry : oldSpans.entrySet()) {
      setAttribute(entry.getKey(), "rowspan", entry.getValue().rowSpan);
      setAttribute(entry.getKey(), "colspan", entry.getValue().colSpan);
    }
    endOperationSession();
    select(topCell);
  }

  @Override
  public final void redo() {
    execute();
  }

  private static final class SpanInfo {
    public String rowSpan;
    public String colSpan;

    public SpanInfo(ICell cell) {
      rowSpan = cell.valueOf("@rowspan");
      colSpan = cell.valueOf("@colspan");
    }
  }

  private static final class ChildrenInfo {
    public ICell cell;
    public List<? extends IWebMLElement> children;

    public ChildrenInfo(ICell cell) {
      this.cell = cell;
      children = cell.getLayoutItemList();
    }
  }
}
