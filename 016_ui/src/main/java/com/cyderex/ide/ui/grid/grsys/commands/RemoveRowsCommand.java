/*
 * Deletes a contiguous band of rows from a grid while keeping cells that span into the band
 * consistent. A lazily built plan records which rows go, which spanning cells lose rowspan, and
 * which cells that start inside the band must be carried to row r1. It also records whether any
 * affected cell has content and so needs confirmation. doExecute applies the plan in a fixed
 * order: shrink rowspans, transfer attributes and children into row r1, remove the rows, then
 * post-update the grid.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.ide.core.grid.Grid;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.core.grid.grsys.converter.GridSystemFixerHelper;
import com.cyderex.ide.core.grid.grsys.converter.Squares;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Attribute;
import org.eclipse.jface.dialogs.MessageDialog;

public final class RemoveRowsCommand extends AbstractCommand {
  private final Grid myGrid;
  private final IGrid parentGrid;
  private final int rowsCount;
  /**
   * r0 is the first removed row and r1 the exclusive end: with rowsCount 2 and startingRowIndex 5,
   * rows 3 and 4 are removed.
   */
  private final int r0;
  private final int r1;
  /**
   * Built on first use by getData and cached, so it reflects the grid as it was at that moment.
   */
  private Data data;

  public RemoveRowsCommand(Grid myGrid, int rowsCount, int startingRowIndex) {
    super(myGrid.modelGrid.getRootElement(), false);
    this.myGrid = myGrid;
    this.rowsCount = rowsCount;
    this.r1 = startingRowIndex;
    this.r0 = r1 - rowsCount;
    Preconditions.checkArgument(rowsCount > 0);
    Preconditions.checkArgument(startingRowIndex > 0 );
    Preconditions.checkArgument(startingRowIndex<=myGrid.rowCount);
    this.parentGrid = myGrid.modelGrid;
    Preconditions.checkNotNull(parentGrid);
    setLabel("Remove Rows");
  }

  /**
   * Computes the plan if needed. Returns true when any master cell touching the removed rows is
   * not empty, so callers can ask the user before executing, for instance through openQuestion.
   */
  public boolean requiredConfirmation() {
    return getData().requiredConfirmation;
  }

  private Data getData() {
    if (data==null) {
      data = computeData();
      Preconditions.checkNotNull(data);
    }
    return data;
  }

  @Override
  public boolean canExecute() {
    return true;
  }

  /**
   * Plan from computeData: the new rowspan for each cell, the cells to relocate, the rows in
   * removal order and the confirmation flag.
   */
  private static final class Data {
    final Map<GridCell, Integer> gridCellsToShrink = Maps.newHashMap();
    final Set<GridCell> gridCellsToMove = Sets.newHashSet();
    final List<IRow> rowsToRemove = Lists.newArrayList();
    boolean requiredConfirmation;

    public void addRowToRemove(IRow row) {
      rowsToRemove.add(row);
    }

    public void addCellToShrink(GridCell myGridCell, int newRowspan) {
      gridCellsToShrink.put(myGridCell, newRowspan);
    }

    public void addCellToMove(GridCell myGridCell) {
      gridCellsToMove.add(myGridCell);
    }

    public void setRequiredConfirmation() {
      requiredConfirmation = true;
    }
  }

  private Data computeData() {
    Data data = new Data();
    Preconditions.checkArgument(canExecute());

    List<IRow> rows = parentGrid.getRowList();
    Set<GridCell> visitedGridCells = Sets.newHashSet();
    Squares squareProvider = new Squares(myGrid.rowCount, myGrid.columnCount);
    // rowGroup marks every square of the removed rows and serves as a mask to intersect with each
    // cell's area.
    Squares.SquaresGroups.SquaresGroup rowGroup = squareProvider.squaresGroups.get();
    for (int r = r0; r < r1; r++) {
      for (int c = 0; c < myGrid.columnCount; c++) {
        rowGroup.set(r, c, true);
      }
    }
    rowGroup.setUnmodifiable();

    for (int r = r0; r < r1; r++) {
      IRow row = rows.get(r);
      data.addRowToRemove(row);
      for (int c = 0; c < myGrid.columnCount; c++) {
        // Each master cell covering a square of the band is handled once, even when it spans
        // several columns or several removed rows.
        GridCell myGridCell = myGrid.getGridMasterCell(r, c);
        if (myGridCell == null)
          continue;
        if (visitedGridCells.contains(myGridCell))
          continue;
        visitedGridCells.add(myGridCell);
        // serve conferma se la cella non e' vuota
        if (!myGridCell.modelCell.isEmpty()) {
          data.setRequiredConfirmation();
        }

        // trovo il suo rectangle e se opportuno lo restringo
        Squares.SquaresGroups.SquaresGroup cellGroup = Squares.SquaresGroups.fillSquaresGroup(squareProvider.squaresGroups.get(), myGridCell);
        cellGroup.and(rowGroup);
        Squares.Rectangle rectangle = cellGroup.toRectangle();
        int h = rectangle.height;
        Preconditions.checkState(h > 0, "Invalid h=%s", h);
        // h is the number of removed rows the cell covers. A cell with rowspan 4 overlapping 2
        // removed rows keeps rowspan 2, while a cell lying wholly inside the band reaches 0 and
        // goes away with its rows.
        int newRowspan = GridCell.getSpan(myGridCell.modelCell, true) - h;
        if (newRowspan <= 0)
          continue;// non lo restringo
        data.addCellToShrink(myGridCell, newRowspan);

        // A shrunk cell whose top row is removed still reaches past r1, so its content has to be
        // transferred to the cell at row r1 in the same column.
        if (myGridCell.rowIndex >= r0 && myGridCell.rowIndex < r1) {
          data.addCellToMove(myGridCell);
        }
      }
    }

    return data;
  }

  @Override
  protected void doExecute(List<IMFOperation> undoOperations, List<IMFOperation> redoOperations, IMFRootElement rootElement,
      MFUpdater.MFUpdaterDebugInfo debugInfo) {
    Data data = getData();

    // Rowspans are rewritten first; computeData stores only positive values.
    for (Map.Entry<GridCell, Integer> entry : data.gridCellsToShrink.entrySet()) {
      ICell cell = entry.getKey().modelCell;
      int newRowspan = entry.getValue();
      Preconditions.checkState(newRowspan>0);
      GridSystemFixerHelper.changeAttributeValue(cell, "rowspan", Integer.toString(newRowspan), undoOperations, redoOperations, rootElement);
    }

    for (GridCell gridCell : data.gridCellsToMove) {
      ICell sourceCell = gridCell.modelCell;
      if ("".equals("")) {// sanity check
        GridCell gc = myGrid.getGridMasterCell(r1, gridCell.columnIndex);
        Preconditions.checkState(gc==gridCell);
      }
      // The target is the model cell at row r1 in the moved cell's column, a square the spanning
      // master cell covers.
      ICell targetCell = myGrid.getModel(r1, gridCell.columnIndex);
      Preconditions.checkNotNull(targetCell);
      
      // Clearing the target's own attributes before copying leaves it with only the source's
      // attributes. Attributes with an empty name or value are ignored in both passes.
      Iterator<?> targetAttributes = ((MFElement)targetCell).getDOMElement().attributeIterator();
      while(targetAttributes.hasNext()) {
        Attribute attribute = (Attribute)targetAttributes.next();
        String attrName = attribute.getQualifiedName();
        String attrValue = attribute.getValue();
        if (Strings.isNullOrEmpty(attrName) || Strings.isNullOrEmpty(attrValue))
          continue;
        GridSystemFixerHelper.changeAttributeValue(targetCell, attrName, null, undoOperations, redoOperations, rootElement);
      }
      
      Iterator<?> sourceAttributes = ((MFElement)sourceCell).getDOMElement().attributeIterator();
      while(sourceAttributes.hasNext()) {
        Attribute attribute = (Attribute)sourceAttributes.next();
        String attrName = attribute.getQualifiedName();
        String attrValue = attribute.getValue();
        if (Strings.isNullOrEmpty(attrName) || Strings.isNullOrEmpty(attrValue))
          continue;
        GridSystemFixerHelper.changeAttributeValue(targetCell, attrName, attrValue, undoOperations, redoOperations, rootElement);
      }
      
            
      // Each child element is detached from the source cell and attached under the target, so the
      // content survives when the source's row is deleted below.
      for (IMFElement child : sourceCell.selectElements("*")) {
        Operations.removeNode(child, undoOperations, redoOperations, rootElement);
        Operations.addNode(child, targetCell, null, false, undoOperations, redoOperations, rootElement);
      }
    }

    // Rows are removed last, after their surviving content has been transferred out.
    for (IRow row : data.rowsToRemove) {
      Operations.removeNode(row, undoOperations, redoOperations, rootElement);
    }

    Operations.postUpdate(this.parentGrid, undoOperations, redoOperations, rootElement, false, getClass(), debugInfo);
  }

  @Override
  public String toString() {
    return new StringBuilder(getClass().getSimpleName()).append(": ").append(rowsCount).append(" rows after ").append(r1).toString();
  }

  /**
   * Shows a modal yes/no dialog on the active workbench shell and returns true when the user
   * confirms.
   */
  public static boolean openQuestion() {
    return MessageDialog.openQuestion(Workbenches.getActiveShell(), "Confirm Delete", "Are you sure you want to delete selected rows?");
  }
}
