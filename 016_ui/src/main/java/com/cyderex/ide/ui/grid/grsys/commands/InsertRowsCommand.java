/*
 * Inserts a given number of default rows into a grid after a chosen row, as one undoable command.
 * The constructor checks the arguments against the grid's row count. doExecute finds the row to
 * insert before and collects master cells that span across the insertion point. It adds the new
 * rows, grows those cells' rowspan by the number of rows added, and finally calls
 * Operations.postUpdate on the grid.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.core.grid.Grid;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.core.grid.grsys.converter.GridSystemFixerHelper;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;

import java.util.List;
import java.util.Set;

public final class InsertRowsCommand extends AbstractCommand
{
   private final Grid myGrid;
   private final int rowsCount;
   private final int startingRowIndex;

   public InsertRowsCommand(Grid myGrid, int rowsCount, int startingRowIndex)
   {
      super(myGrid.modelGrid.getRootElement(), false);

      this.myGrid = myGrid;
      this.rowsCount = rowsCount;
      this.startingRowIndex = startingRowIndex;

      Preconditions.checkArgument(rowsCount > 0);
      // A start of -1 inserts before the first row; the start must lie below the current row
      // count.
      Preconditions.checkArgument(startingRowIndex >= -1);
      Preconditions.checkArgument(startingRowIndex < myGrid.rowCount);

      setLabel("Insert Rows");
      
      if ("".equals("2")){
         System.err.println(
               new StringBuilder()
               .append("Insert ")
               .append(rowsCount)
               .append(" rows after ")
               .append(startingRowIndex)
               .toString());
         
         IRow refRow = startingRowIndex < myGrid.rowCount-1 ? myGrid.modelGrid.getRowList().get(startingRowIndex + 1) : null;
         System.err.println(refRow);
         MFDebugHelper.printOutPending();
      }
      
   }

   @Override
   public boolean canExecute()
   {
      // Arguments are already checked in the constructor, so execution is not restricted further.
      return true;
   }

   protected void doExecute(List<IMFOperation> undoOperations, List<IMFOperation> redoOperations,
         IMFRootElement rootElement, MFUpdater.MFUpdaterDebugInfo debugInfo)
   {
      Preconditions.checkArgument(canExecute());

      IGrid parentGrid = myGrid.modelGrid;

      // New rows go before the row after the start. With 4 rows and start 1, they land between
      // rows 1 and 2. With start 3 there is no following row, so refRow is null.
      IRow refRow = startingRowIndex < myGrid.rowCount - 1 ? parentGrid.getRowList().get(startingRowIndex + 1) : null;

      Set<GridCell> gridCellsToEnlarge = Sets.newHashSet();

      // Only a gap between two existing rows can be crossed by a spanning cell, so a start of -1
      // or the last row skips this.
      if (startingRowIndex >= 0 && startingRowIndex < myGrid.rowCount - 1)
      {
         Set<GridCell> visitedGridCells = Sets.newHashSet();
         // A master cell found both in the start row and in the following row spans the gap. For
         // example, a cell starting at row 0 with rowspan 3 and a start of 1 is found at rows 1
         // and 2, so it is enlarged.
         for (int y = 0; y <= 1; ++y)
         {
            int r = startingRowIndex + y;
            for (int c = 0; c < myGrid.columnCount; ++c)
            {
               GridCell myGridCell = myGrid.getGridMasterCell(r, c);
               // Positions without a master cell are ignored.
               if (myGridCell == null)
               {
                  continue;
               }

               if (y == 0)
               {
                  if (!visitedGridCells.contains(myGridCell))
                  {
                     visitedGridCells.add(myGridCell);
                  }
               }
               else
               {
                  if (!gridCellsToEnlarge.contains(myGridCell))
                  {
                     if (visitedGridCells.contains(myGridCell))
                     {
                        gridCellsToEnlarge.add(myGridCell);
                     }
                  }
               }
            }
         }
      }

      // All new rows are inserted before the same reference row, so they stay in order. Each row
      // has one cell per grid column.
      for (int i = 0; i < rowsCount; ++i)
      {
         IRow newRow = GridSystemFixerHelper.createDefaultRow(myGrid.columnCount, false);
         Operations.addNode(newRow, parentGrid, refRow, false, undoOperations, redoOperations, rootElement);
      }

      for (GridCell gridCell: gridCellsToEnlarge)
      {
         ICell cell = gridCell.modelCell;
         // The current span from GridCell.getSpan(cell, true) plus the rows added: a rowspan of 2
         // with 3 inserted rows becomes 5.
         int newRowspan = GridCell.getSpan(cell, true) + rowsCount;
         GridSystemFixerHelper.changeAttributeValue(cell, "rowspan", Integer.toString(newRowspan), undoOperations, redoOperations, rootElement);
      }

      // postUpdate runs once, after every row and span change has been queued.
      Operations.postUpdate(parentGrid, undoOperations, redoOperations, rootElement, false, this.getClass(), debugInfo);
   }

   @Override
   public String toString()
   {
      return new StringBuilder()
         .append(this.getClass().getSimpleName())
         .append(": ")
         .append(rowsCount)
         .append(" rows after ")
         .append(startingRowIndex)
         .toString();
   }
}
