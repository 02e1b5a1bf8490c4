/*
 * Moves the content of a rectangular block of selected grid cells into a new grid nested inside
 * the block's top-left cell, and widens that cell to span the block. The constructor scans the
 * selection the same way a merge does and checks that the bounding box is fully covered. It then
 * builds the new grid with one cell per box position, copying spans and copyable attributes from
 * the matching old cell. Execute empties the old cells, strips their attributes, sets the top
 * cell's span, attaches the new grid and moves each old cell's children to the new cell at the
 * same offset. Undo deletes the new grid and restores children, spans and attributes.
 */
package com.cyderex.ide.ui.grid.std.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public final class SurroundWithGridCommand extends AbstractMFCommand {

  private boolean invalidGrid;
  private boolean invalidSelection;
  /**
   * The first selected cell in row-major order; its r and c anchor the offsets that execute uses
   * to place children.
   */
  private ChildrenInfo topCellInfo;
  /**
   * Non-empty copyable attributes of the top cell, excluding spans. Execute clears them and undo
   * restores them.
   */
  private Map<String, String> oldTopLevelValues;
  private int newRowSpan;
  private int newColSpan;
  /**
   * Unlike a merge, this holds an entry for every selected cell, whether it spans or not.
   */
  private Map<ICell, SpanInfo> oldSpans;
  private List<ChildrenInfo> oldChildren;
  /**
   * Built and filled in the constructor, but attached to the top cell only in execute.
   */
  private IGrid newGrid;

  public SurroundWithGridCommand(Set<ICell> selectedCells) {
    super((IMFElement) selectedCells.iterator().next());
    setLabel("Surround with Grid");
    try {
      oldTopLevelValues = new HashMap<String, String>();
      // Filled once from the top cell's clipboard handler, then reused below to copy attributes
      // into every new cell.
      List<IClipboardAttributeDescriptor> attrDescrList = new ArrayList<IClipboardAttributeDescriptor>();
      IGrid grid = (IGrid) selectedCells.iterator().next().getParentElement().getParentElement();
      List<IRow> rows = grid.getRowList();
      int rowCount = rows.size();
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
            if (topCellInfo == null) {
              topCellInfo = new ChildrenInfo(cell, i, j);
              // Register top level attributes
              AbstractWebMLElementClipboardHandler clipboardHandler = (AbstractWebMLElementClipboardHandler) cell
                  .getClipboardHandler();
              attrDescrList.addAll(clipboardHandler.getAttributesToCopy());
              for (IClipboardAttributeDescriptor descr : attrDescrList) {
                String attrName = descr.getAttributeName();
                String attrValue = cell.valueOf("@" + attrName);
                // Empty values and the two span attributes are skipped; spans are handled
                // separately through SpanInfo.
                if (!attrValue.equals("") && !attrName.equals("rowspan") && !attrName.equals("colspan")) {
                  oldTopLevelValues.put(attrName, attrValue);
                }
              }
            }
            int rowSpan = GridCell.getSpan(cell, true);
            int colSpan = GridCell.getSpan(cell, false);
            for (int p = 0; p < rowSpan; p++) {
              for (int q = 0; q < colSpan; q++) {
                selected[i + p][j + q] = true;
                // The top cell is not excluded here, so its own content also moves into the new
                // grid.
                if (!visitedCell.contains(cell)) {
                  oldChildren.add(new ChildrenInfo(cell, i, j));
                  visitedCell.add(cell);
                }
              }
            }
            oldSpans.put(cell, new SpanInfo(cell, topCellInfo.cell == cell));
            minRow = Math.min(minRow, i);
            maxRow = Math.max(maxRow, i + rowSpan - 1);
            minCol = Math.min(minCol, j);
            maxCol = Math.max(maxCol, j + colSpan - 1);
          }
        }
      }

      // Rewrites the top cell's entry with the top-left flag set. Undo then skips its backed-up
      // attributes and restores them from oldTopLevelValues instead.
      oldSpans.put(topCellInfo.cell, new SpanInfo(topCellInfo.cell, true));
      newRowSpan = maxRow - minRow + 1;
      newColSpan = maxCol - minCol + 1;

      // Same coverage check as a merge. It rejects the selection before any new grid is created.
      for (int i = minRow; i <= maxRow; i++) {
        for (int j = minCol; j <= maxCol; j++) {
          if (!selected[i][j]) {
            invalidSelection = true;
            return;
          }
        }
      }

      newGrid = WebMLElementHelper.createGrid(grid.getParentElement(), -1, -1);
      // create all rows and cells.
      for (int i = 0; i < newRowSpan; i++) {
        IRow newRow = createElement(IRow.class, getModelId());
        addChild(newRow, newGrid, null);
        for (int j = 0; j < newColSpan; j++) {
          IMFElement newCell = createElement(ICell.class, getModelId());

          // copy span values
          ICell oldCell = rows.get(minRow + i).getCellList().get(minCol + j);
          SpanInfo spanInfo = oldSpans.get(oldCell);
          // Spans are copied only for selected cells that had at least one span set, and then both
          // attributes are written together.
          if (spanInfo != null && (!spanInfo.rowSpan.equals("") || !spanInfo.colSpan.equals(""))) {
            setAttribute(newCell, "rowspan", spanInfo.rowSpan);
            setAttribute(newCell, "colspan", spanInfo.colSpan);
          }

          // copy other values.
          for (IClipboardAttributeDescriptor descr : attrDescrList) {
            String attrName = descr.getAttributeName();
            String attrValue = oldCell.valueOf("@" + attrName);
            if (!attrValue.equals("") && !attrName.equals("rowspan") && !attrName.equals("colspan")) {
              setAttribute(newCell, attrName, attrValue);
            }
          }

          addChild(newCell, newRow, null);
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
    ICell topCell = topCellInfo.cell;
    for (ChildrenInfo childrenInfo : oldChildren) {
      for (IMFElement child : childrenInfo.children) {
        // All children leave the old cells first, the top cell's included, before the new grid
        // goes in.
        delete(child);
      }
    }
    for (String attrName : oldTopLevelValues.keySet()) {
      setAttribute(topCell, attrName, null);
    }
    // Other selected cells lose their spans and backed-up attributes, leaving plain cells under
    // the top cell's new span.
    for (ICell cell : oldSpans.keySet()) {
      if (cell != topCell) {
        setAttribute(cell, "rowspan", null);
        setAttribute(cell, "colspan", null);
        SpanInfo spanInfo = oldSpans.get(cell);
        if (spanInfo != null) {
          for (String attrName : spanInfo.bkValues.keySet()) {
            setAttribute(cell, attrName, null);
          }
        }
      }
    }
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
    // Attached after the top cell's own children were removed above.
    addChild(newGrid, topCell, null);
    // For a valid selection the top cell sits at the box's top-left corner, so the offsets start
    // at zero. A cell recorded at (3,2), with the top cell at (2,1), sends its children to new
    // cell (1,1).
    int minR = topCellInfo.r;
    int minC = topCellInfo.c;
    for (ChildrenInfo childrenInfo : oldChildren) {
      int r = childrenInfo.r - minR;
      int c = childrenInfo.c - minC;
      ICell newCell = newGrid.getRowList().get(r).getCellList().get(c);
      for (IMFElement child : childrenInfo.children) {
        addChild(child, newCell, null);
      }
    }
    endOperationSession();
    select(topCell);
  }

  @Override
  public final void undo() {
    ICell topCell = topCellInfo.cell;
    // Children are taken out of the new grid's cells before the grid itself is deleted, then
    // re-added to their original cells below.
    for (ChildrenInfo childrenInfo : oldChildren) {
      for (IMFElement child : childrenInfo.children) {
        delete(child);
      }
    }
    delete(newGrid);
    for (Map.Entry<ICell, SpanInfo> entry : oldSpans.entrySet()) {
      setAttribute(entry.getKey(), "rowspan", entry.getValue().rowSpan);
      setAttribute(entry.getKey(), "colspan", entry.getValue().colSpan);
    }
    // The top-left cell is skipped here; its attributes come back from oldTopLevelValues at the
    // end.
    for (Map.Entry<ICell, SpanInfo> entry : oldSpans.entrySet()) {
      ICell cell = entry.getKey();
      SpanInfo spanInfo = entry.getValue();
      if (!spanInfo.isTopLeft) {
        for (String attrName : spanInfo.bkValues.keySet()) {
          String value = spanInfo.bkValues.get(attrName);
          setAttribute(cell, attrName, value);
        }
      }
    }
    for (ChildrenInfo childrenInfo : oldChildren) {
      for (IMFElement child : childrenInfo.children) {
        addChild(child, childrenInfo.cell, null);
      }
    }
    for (String attrName : oldTopLevelValues.keySet()) {
      String attrValue = oldTopLevelValues.get(attrName);
      setAttribute(topCell, attrName, attrValue);
    }

    endOperationSession();
    select(topCell);
  }

  @Override
  public final void redo() {
    execute();
  }

  private static final class SpanInfo {

    private final boolean isTopLeft;
    public String rowSpan;
    public String colSpan;

    /**
     * Non-empty copyable attributes other than spans and ID-reference types. Execute clears them,
     * and undo writes them back for cells other than the top one.
     */
    private final Map<String, String> bkValues = new HashMap<String, String>();

    public SpanInfo(ICell cell, boolean isTopLeft) {
      this.isTopLeft = isTopLeft;
      rowSpan = cell.valueOf("@rowspan");
      colSpan = cell.valueOf("@colspan");

      AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) cell.getClipboardHandler();
      for (IClipboardAttributeDescriptor attrDescr : clipboardHandler.getAttributesToCopy()) {
        if (attrDescr != null) {
          if (attrDescr.isIdRefsType()) {
            continue;
          }
          String attrName = attrDescr.getAttributeName();
          if (!"rowspan".equals(attrName) && !"colspan".equals(attrName)) {
            String value = cell.valueOf('@' + attrName);
            if (!"".equals(value)) {
              bkValues.put(attrName, value);
            }
          }
        }
      }
    }
  }

  private static final class ChildrenInfo {

    public ICell cell;

    public List<IMFElement> children;

    public int r;

    public int c;

    public ChildrenInfo(ICell cell, int r, int c) {
      this.cell = cell;
      AbstractWebMLElementClipboardHandler clipboardHandler = ((AbstractWebMLElementClipboardHandler) cell
          .getClipboardHandler());
      // The children are the elements matching any child node type the cell's clipboard handler
      // knows, joined into one '|' selection and copied into a new list.
      children = new ArrayList<IMFElement>(cell.selectElements(StringUtils.join(clipboardHandler.getChildNodeTypesMap()
          .keySet(), '|')));
      this.r = r;
      this.c = c;
    }
  }
}
