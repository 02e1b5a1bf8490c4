/*
 * Validates a selection of grid cells, or of their contents, in a single grid and computes the
 * block of cells that one new cell will replace. get maps each item to its cell edit part and
 * rejects input core cells, cells from other grids and empty selected cells. It then takes the
 * bounding box of the selected cells and lists the unselected cells inside it, which must be empty
 * and are marked for splitting. It checks the area with Squares groups: the grid's empty squares
 * are ORed with each selected cell's squares, ANDed with a box mask, then validated. The selected
 * cells are sorted into row-major flow order, and the resulting rectangle fixes the position and
 * spans passed to SurroundGrid2CellCommand.
 */
package com.cyderex.ide.ui.grid.grsys.actions;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.grid.Grid;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.core.grid.grsys.converter.Squares;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.grsys.commands.SurroundGrid2CellCommand;
import com.cyderex.ide.ui.grid.grsys.editparts.AbstractCellContentEditPart;
import com.cyderex.ide.ui.grid.grsys.editparts.AbstractCellEditPart;
import com.cyderex.ide.ui.grid.grsys.editparts.CellEditPartType;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.viewers.ISelection;

final class SurroundingGrid2CellData extends AbstractSurroundingContainerData<SurroundGrid2CellCommand>
{
   /**
    * Selected model cells in row-major flow order, as sorted by get.
    */
   private final List<ICell> cellsToMerge;
   /**
    * Unselected, empty master cells that lie inside the bounding box of the selection.
    */
   private final List<ICell> cellsToSplit;
   private final Grid parentGrid;
   private final int rowIndex;
   private final int columnIndex;
   private final int rowspan;
   private final int colspan;
   /**
    * The models of the selected edit parts, which can be cell contents as well as cells.
    */
   private final Collection<IMFElement> elementsToSurround;

   private SurroundingGrid2CellData(GrSysViewPageConfiguration conf, Collection<IMFElement> elementsToSurround,
         Grid parentGrid, List<ICell> cellsToMerge, List<ICell> cellsToSplit, int rowIndex, int columnIndex,
         int rowspan, int colspan)
   {
      // The source grid type is GRID and the target is CELL: grid cells are surrounded by one new
      // cell.
      super(conf, GridType.GRID, GridType.CELL);
      this.elementsToSurround = elementsToSurround;
      Preconditions.checkNotNull(elementsToSurround);
      Preconditions.checkState(!elementsToSurround.isEmpty());
      this.rowIndex = rowIndex;
      this.columnIndex = columnIndex;
      this.rowspan = rowspan;
      this.colspan = colspan;
      this.parentGrid = parentGrid;
      Preconditions.checkNotNull(this.parentGrid);
      this.cellsToMerge = cellsToMerge;
      Preconditions.checkNotNull(this.cellsToMerge);
      this.cellsToSplit = cellsToSplit;
      Preconditions.checkNotNull(this.cellsToSplit);
   }

   @Override
   public SurroundGrid2CellCommand buildCommand()
   {
      try
      {
         return new SurroundGrid2CellCommand(conf, elementsToSurround, parentGrid, cellsToMerge, cellsToSplit,
               rowIndex, columnIndex, rowspan, colspan, targetGridType);
      }
      catch (Throwable exception)
      {
         Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
         return null;
      }
   }

   static SurroundingGrid2CellData get(GrSysViewPageConfiguration conf, ISelection selection, int columnCount)
   {
      if (selection == null || selection.isEmpty())
      {
         return null;
      }
      GridHelper gridHelper = null;
      Grid grid = null;
      GridCell targetGridContainer = null;
      List<ICell> cells = Lists.newArrayList();
      Map<ICell, Integer> flowOrderValues = Maps.newHashMap();
      Collection<IMFElement> elementsToSurround = Sets.newHashSet();
      for (Object obj : Selections.toStructuredSelection(selection).toArray())
      {
         AbstractCellEditPart<?> cellEditPart = null;
         if (obj instanceof AbstractCellContentEditPart<?, ?>)
         {
            AbstractCellContentEditPart<?, ?> cellContentEditPart = (AbstractCellContentEditPart<?, ?>) obj;
            cellEditPart = (AbstractCellEditPart<?>) cellContentEditPart.getParent();
         }
         else if (obj instanceof AbstractCellEditPart<?>)
         {
            cellEditPart = (AbstractCellEditPart<?>) obj;
         }
         // The reverse of the cell variants: input core cells are rejected here.
         if (cellEditPart == null || CellEditPartType.INPUT_CORE_CELL == cellEditPart.type)
         {
            return null;
         }
         GridCell myGridCell = cellEditPart.getMyGridCell();
         if (myGridCell == null)
         {
            return null;
         }
         // Replaced whenever the new cell has a smaller row or column index, e.g. (2,3) then (1,5)
         // keeps (1,5); after the loop it is only checked for null.
         if (targetGridContainer == null)
         {
            targetGridContainer = myGridCell;
         }
         else if (myGridCell.columnIndex < targetGridContainer.columnIndex
               || myGridCell.rowIndex < targetGridContainer.rowIndex)
         {
            targetGridContainer = myGridCell;
         }
         Grid myGrid = myGridCell.parentGrid;
         if (grid == null)
         {
            grid = myGrid;
         }
         // All items must belong to the same grid instance; a cell with no parent grid also
         // rejects the selection.
         if (grid == null || grid != myGrid)
         {
            return null;
         }
         ICell cell = myGridCell.modelCell;
         // Selected cells must hold content; an empty one is logged as unexpected and the
         // selection is rejected.
         if (cell.isEmpty())
         {
            Logs.logError("Unexpected cell " + obj, WRUIPlugin.getDefault().getBundle());
            return null;
         }
         if (!cells.contains(cell))
         {
            cells.add(cell);
            // Row-major position: with 4 columns, row 2, column 1 gives 2*4+1 = 9.
            Integer flowOrderValue = myGridCell.rowIndex * myGrid.columnCount + myGridCell.columnIndex;
            flowOrderValues.put(cell, flowOrderValue);
         }
         if (gridHelper == null)
         {
            // Taken from the first cell edit part and used after the loop to map each cell to its
            // position.
            gridHelper = cellEditPart.getGridHelper();
         }
         if (gridHelper == null)
         {
            return null;
         }
         // Both accepted item types are edit parts; a model that is not an IMFElement raises
         // IllegalStateException.
         Object model = ((EditPart) obj).getModel();
         Preconditions.checkState(model instanceof IMFElement, "Invalid model %s", model);
         elementsToSurround.add((IMFElement) model);
      }
      if (cells.isEmpty() || grid == null || targetGridContainer == null)
      {
         return null;
      }
      // Starts from a copy of the grid's empty squares, so that empty areas count as covered.
      Squares.SquaresGroups.SquaresGroup squaresGroup = Squares.SquaresGroups.getAllEmptyGroups(grid).getCopy();
      // The max bounds are exclusive: a cell at row 1 with rowSpan 2 gives maxRow 3, so rows 1 and
      // 2 are scanned.
      int minRow = Integer.MAX_VALUE, maxRow = -1, minColumn = Integer.MAX_VALUE, maxColumn = -1;
      for (ICell cell : cells)
      {
         GridCell myGridCell = gridHelper.getGridItem(cell);
         minRow = Math.min(minRow, myGridCell.rowIndex);
         maxRow = Math.max(maxRow, myGridCell.rowIndex + myGridCell.rowSpan);
         minColumn = Math.min(minColumn, myGridCell.columnIndex);
         maxColumn = Math.max(maxColumn, myGridCell.columnIndex + myGridCell.columnSpan);
         // Each cell's squares go into a fresh group from the same groups, which is frozen and
         // then ORed into the union.
         Squares.SquaresGroups.SquaresGroup sg = squaresGroup.getSquaresGroups().get();
         Squares.SquaresGroups.fillSquaresGroup(sg, myGridCell);
         sg.setUnmodifiable();
         squaresGroup.or(sg);
      }
      final Squares.SquaresGroups.SquaresGroup mask = squaresGroup.getSquaresGroups().get();
      List<ICell> cellsToSplit = Lists.newArrayList();
      // Marks every square of the bounding box in the mask and checks the master cell that covers
      // it.
      for (int r = minRow; r < maxRow; r++)
      {
         for (int c = minColumn; c < maxColumn; c++)
         {
            mask.set(r, c, true);
            GridCell mcell = grid.getGridMasterCell(r, c);
            ICell masterCell = mcell.modelCell;
            // An unselected cell inside the box is accepted once as a split candidate if it is
            // empty; a non-empty one rejects the selection.
            if (!cells.contains(masterCell) && !cellsToSplit.contains(masterCell))
            {
               if (!masterCell.isEmpty())
               {
                  return null;
               }
               cellsToSplit.add(masterCell);
            }
         }
      }
      mask.setUnmodifiable();
      // Intersecting with the mask keeps only the squares inside the bounding box.
      squaresGroup.and(mask);
      squaresGroup.setUnmodifiable();
      // The selection is rejected when the group fails validation or ends up empty.
      if (!squaresGroup.validate())
      {
         return null;
      }
      if (squaresGroup.isEmpty())
      {
         return null;
      }
      Collections.sort(cells, new Comparator<ICell>()
      {
         @Override
         public int compare(ICell o1, ICell o2)
         {
            // Subtraction orders by flow value: with 4 columns, (0,3) gives 3 and (1,0) gives 4,
            // so (0,3) comes first.
            return flowOrderValues.get(o1) - flowOrderValues.get(o2);
         }
      });
      Squares.Rectangle sr = squaresGroup.toRectangle();
      Rectangle rect = new Rectangle(sr.x, sr.y, sr.width, sr.height);
      // The rectangle's y and x become the row and column index, and its height and width become
      // the rowspan and colspan.
      return new SurroundingGrid2CellData(conf, elementsToSurround, grid, cells, cellsToSplit, rect.y, rect.x,
            rect.height, rect.width);
   }
}
