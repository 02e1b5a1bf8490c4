/*
 * Pastes cloned elements into a target grid in two phases. doPrecompute places each entry of the
 * inherited clones map at a rectangle offset from the starting row and column, keeps these
 * rectangles, and merges them into one pasting mask. It then caches, for each master cell of the
 * grid, how much of that cell the mask covers, and returns a warning if a partly covered cell's
 * leftover area fails validation. doPaste needs both the rectangles and that cache. It shrinks,
 * moves or clears the overlapped cells, resets empty cells to span 1, appends missing rows and
 * inserts each clone with its span, recording undo and redo operations.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.core.grid.grsys.converter.GridSystemFixerHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.core.grid.grsys.converter.Squares;
import com.cyderex.ide.core.grid.grsys.converter.Squares.SquaresGroups.SquaresGroup;
import com.cyderex.ide.core.grid.managers.GridSystem.ParentCellBounds;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.grsys.actions.ParentCellBoundsCollection;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.draw2d.geometry.Rectangle;

public final class GrSysPasteIntoGridCommand extends AbstractGrSysPasteCommand
{

   /**
    * Taken from the target grid when the command is built; it clips spans in doPrecompute and
    * sizes any rows that doPaste appends.
    */
   private final int columnCount;

   /**
    * One rectangle per clone, in grid coordinates: x is the column, y the row, width the column
    * span, height the row span. Filled by doPrecompute and read back by doPaste.
    */
   private final Map<Element, Rectangle> rectangles;

   /**
    * Stays null until doPrecompute runs. doPaste walks the entries this cache holds, so it only
    * handles cells that doPrecompute asked for.
    */
   private LoadingCache<GridCell, RemainingSpaceInfo> remainingSpaceInfoCache;

   // --- constructor ---

   public GrSysPasteIntoGridCommand(
         GrSysViewPageConfiguration conf,
         IGrid targetGrid,
         ParentCellBoundsCollection parentCellBoundsCollection,
         int startingRowIndex,
         int startingColumnIndex,
         Collection<IMFElement> elementsToRemove)
   {
      super(
            conf,
            targetGrid,
            parentCellBoundsCollection,
            startingRowIndex,
            startingColumnIndex,
            elementsToRemove);
      this.rectangles = Maps.newHashMap();
      this.columnCount = myTargetGrid.columnCount;
   }

   @Override
   IStatus doPrecompute()
   {
      // Both starting indices must already be non-negative; the offsets below are added to them.
      Preconditions.checkState(fStartingRowIndex >= 0);
      Preconditions.checkState(fStartingColumnIndex >= 0);

      // The provider is sized to the grid's current rows and columns. Its first group becomes the
      // mask that gathers the area of every clone.
      final Squares squareProvider = new Squares(myTargetGrid.rowCount, myTargetGrid.columnCount);
      final SquaresGroup pastingMask = squareProvider.squaresGroups.get();
      for (Element clone : clones.keySet())
      {
         Preconditions.checkNotNull(clone);

         ParentCellBounds parentCellBounds = clones.get(clone);
         Preconditions.checkNotNull(parentCellBounds);

         // Keeps each clone's position relative to the leftmost and topmost copied bounds. With
         // starting column 3, a bounds column of 5 and a minimum column of 4, c = 3 + 5 - 4 = 4.
         int c = fStartingColumnIndex + parentCellBounds.columnIndex - parentCellBoundsCollection.minColumnIndex;
         int r = fStartingRowIndex + parentCellBounds.rowIndex - parentCellBoundsCollection.minRowIndex;

         // Columns from c to the right edge, or 0 past it. With 12 columns and c = 10 this gives
         // 2.
         int freeColumns = Math.max(columnCount - c, 0);
         int columnSpan;
         int rowSpan;
         // CELL-type bounds fill every free column in a single row. Other types keep their own
         // column span, clipped to the free columns, and their row span, which is not clipped
         // here.
         if (GridType.CELL == parentCellBounds.gridType)
         {
            columnSpan = Math.min(columnCount, freeColumns);
            rowSpan = 1;
         }
         else
         {
            columnSpan = Math.min(parentCellBounds.columnSpan, freeColumns);
            rowSpan = parentCellBounds.rowSpan;
         }
         Rectangle rect = new Rectangle(c, r, columnSpan, rowSpan);
         // Each clone may be placed only once; a second rectangle for the same key fails this
         // check.
         Preconditions.checkState(!rectangles.containsKey(clone));
         rectangles.put(clone, rect);

         SquaresGroup group = squareProvider.squaresGroups.get();
         // extraH counts the rows of the rectangle that lie below the grid's current bottom,
         // limited to 0 to height. With 5 rows, y = 3 and height 4, it gives 2, so only rows 3 and
         // 4 are marked in the mask. doPaste appends the other rows later.
         int extraH = Math.min(Math.max(rect.y + rect.height - squareProvider.rowCount, 0), rect.height);
         Squares.Rectangle sRect = new Squares.Rectangle(rect.x, rect.y, rect.width, rect.height - extraH);
         group.fillBy(sRect);
         pastingMask.or(group);
      }

      // The mask is frozen before the cache loader below captures it and shares it across every
      // RemainingSpaceInfo.
      pastingMask.setUnmodifiable();

      // The loader builds a RemainingSpaceInfo the first time a grid cell is requested. The loop
      // below requests every master cell, which fills the cache that doPaste later walks.
      remainingSpaceInfoCache = CacheBuilder.newBuilder().build(new CacheLoader<GridCell, RemainingSpaceInfo>()
      {
         @Override
         public RemainingSpaceInfo load(GridCell myGridCell) throws Exception
         {
            return new RemainingSpaceInfo(myGridCell, pastingMask);
         }
      });

      for (GridCell myGridCell : myTargetGrid.getGridMasterCells())
      {

         RemainingSpaceInfo remainingSpaceInfo = remainingSpaceInfoCache.getUnchecked(myGridCell);

         // An empty cell, a cell the mask misses (null) and a fully covered cell (empty) all pass.
         // A partly covered cell passes only if its remaining area validates; otherwise the whole
         // paste is refused with a warning.
         if (remainingSpaceInfo.remainingSpace != null && !remainingSpaceInfo.remainingSpace.isEmpty())
         {
            if (remainingSpaceInfo.remainingSpace.validate())
            {
               continue;
            }

            return Statuses.getWarningStatus(
                  null,
                  "There is no enough space to paste selected elements.",
                  WRUIPlugin.getDefault().getBundle());
         }
      }

      // Null signals that no conflict was found.
      return null;
   }

   @Override
   void doPaste(
         List<IMFOperation> undoOperations,
         List<IMFOperation> redoOperations,
         IMFRootElement rootElement)
   {
      // doPaste must come after doPrecompute, which creates the cache and fills the rectangles.
      Preconditions.checkNotNull(remainingSpaceInfoCache);
      Preconditions.checkNotNull(rectangles);

      // First pass: reshape the existing cells that the pasted area overlaps.
      for (Map.Entry<GridCell, RemainingSpaceInfo> entry : remainingSpaceInfoCache.asMap().entrySet())
      {

         GridCell myGridCell = entry.getKey();
         RemainingSpaceInfo remainingSpaceInfo = entry.getValue();

         // Cells that are empty or untouched by the mask stay as they are.
         if (remainingSpaceInfo.remainingSpace == null)
         {
            continue;
         }

         // A cell completely covered by the pasted area is cleaned up rather than resized.
         if (remainingSpaceInfo.remainingSpace.isEmpty())
         {
            GridSystemFixerHelper.cleanupCell(
                  myGridCell.modelCell,
                  undoOperations,
                  redoOperations,
                  rootElement);
            continue;
         }

         Preconditions.checkState(
               remainingSpaceInfo.remainingSpace.validate(),
               "Invalid remaining space:\n%s",
               remainingSpaceInfo.remainingSpace);

         // A partly covered cell is re-anchored at the top-left of its remaining area and resized
         // to that area. The used area's top-left gives the row and cell that hold the content
         // now.
         Squares.Rectangle usedSpaceRectangle = remainingSpaceInfo.usedSpace.toRectangle();
         Squares.Rectangle remainingRectangle = remainingSpaceInfo.remainingSpace.toRectangle();
         int newColumnSpan = remainingRectangle.width;
         int newRowSpan = remainingRectangle.height;

         IGrid grid = myGridCell.parentGrid.modelGrid;

         List<IRow> rows = grid.getRowList();

         IRow newRow = rows.get(remainingRectangle.y);
         IRow oldRow = rows.get(usedSpaceRectangle.y);
         List<ICell> newCells = newRow.getCellList();
         List<ICell> oldCells;
         // When both anchors are in the same row, the same cell list is used for both lookups.
         if (newRow != oldRow)
         {
            oldCells = oldRow.getCellList();
         }
         else
         {
            oldCells = newCells;
         }

         ICell newCell = newCells.get(remainingRectangle.x);
         ICell oldCell = oldCells.get(usedSpaceRectangle.x);

         // If the anchor moves, the cell it moves to must be empty before the content is
         // transferred into it.
         if (newCell != oldCell)
         {
            Preconditions.checkState(newCell.isEmpty(), "No emtpy cell:\n%s", newCell);
            GridSystemFixerHelper.transferAllContents(
                  oldCell,
                  newCell,
                  undoOperations,
                  redoOperations,
                  rootElement);
         }

         GridSystemFixerHelper.changeSpanValues(
               newCell,
               newRowSpan,
               newColumnSpan,
               undoOperations,
               redoOperations,
               rootElement);
      }

      // Second pass: every empty cell in the target grid gets a row and column span of 1, so no
      // empty cell keeps a span from before the paste.
      for (IRow row : targetGrid.getRowList())
      {
         for (ICell cell : row.getCellList())
         {
            if (cell.isEmpty())
            {
               GridSystemFixerHelper.changeSpanValues(cell, 1, 1, undoOperations, redoOperations, rootElement);
            }
         }
      }

      // Third pass: each clone is inserted at the rectangle computed in doPrecompute.
      for (Element clone : clones.keySet())
      {
         Preconditions.checkNotNull(clone);

         Rectangle rect = rectangles.get(clone);
         Preconditions.checkNotNull(rect);

         int c = rect.x;
         int r = rect.y;
         int columnSpan = rect.width;
         int rowSpan = rect.height;

         // This counts the rows that the rectangle needs beyond the current end. With r = 3,
         // rowSpan = 4 and 5 rows, it gives 2, so two default rows of columnCount cells are
         // appended. A zero or negative value adds none.
         int missingRows = r + rowSpan - targetGrid.getRowList().size();
         for (int i = 0; i < missingRows; ++i)
         {
            IRow newRow = GridSystemFixerHelper.createDefaultRow(columnCount, false);
            Operations.addNode(newRow, targetGrid, null, false, undoOperations, redoOperations, rootElement);
         }

         ICell targetLocation;
         // If the target cell cannot be looked up, the error is logged and only this clone is
         // skipped.
         try
         {
            List<IRow> rows = targetGrid.getRowList();
            Preconditions.checkState(
                  r + rowSpan - rows.size() <= 0,
                  "Invalid state: r=%s rowSpan=%s, rows.size=",
                  r,
                  rowSpan,
                  rows.size());

            IRow row = rows.get(r);
            targetLocation = row.getCellList().get(c);
            Preconditions.checkNotNull(targetLocation);
         }
         catch (Throwable exception)
         {
            Logs.logError(
                  exception,
                  new StringBuilder()
                        .append("Cannot retrieve target location at ")
                        .append(r)
                        .append(", ")
                        .append(c)
                        .append(" of grid:\n")
                        .append(targetGrid)
                        .toString(),
                  WRUIPlugin.getDefault().getBundle());
            continue;
         }

         // If an element cannot be created, the method returns and the remaining clones are not
         // placed. Operations already added to the lists stay there.
         IMFElement newElement = createElement(clone);
         if (newElement == null)
         {
            Logs.logError(
                  new StringBuilder()
                        .append("Cannot create element from:\n")
                        .append(clone.asXML())
                        .toString(),
                  WRUIPlugin.getDefault().getBundle());
            return;
         }

         ICell destinationCell;
         // A pasted cell is not put directly into the target grid. It takes the place of the core
         // cell inside a new one-cell grid of type CELL. The core cell then holds that grid and
         // replaces the target cell.
         if (newElement instanceof ICell)
         {
            IGrid newGrid = GridSystemFixerHelper.createDefaultGrid(1, false, GridType.CELL);
            MFElement newCoreCell = (MFElement) GridType.getCoreCell(newGrid);
            MFElement newCoreCellParent = (MFElement) newCoreCell.getParentElement();
            newCoreCellParent.removeChild(newCoreCell);
            newCoreCellParent.addChild(newElement, null);
            newCoreCell.addChild(newGrid, null);

            destinationCell = (ICell) newCoreCell;

            IMFElement parent = targetLocation.getParentElement();
            // Parent and next sibling are read before removal, so the new cell goes back at the
            // same position.
            IMFElement nextSibling = targetLocation.getNextSiblingElement();

            Operations.removeNode(targetLocation, undoOperations, redoOperations, rootElement);
            Operations.addNode(
                  destinationCell,
                  parent,
                  nextSibling,
                  false,
                  undoOperations,
                  redoOperations,
                  rootElement);
         }
         else
         {
            // Any other element is added into the existing target cell, which then becomes the
            // destination cell.
            Operations.addNode(
                  newElement,
                  targetLocation,
                  null,
                  false,
                  undoOperations,
                  redoOperations,
                  rootElement);
            destinationCell = targetLocation;

            ParentCellBounds parentCellBounds = clones.get(clone);
            Preconditions.checkNotNull(parentCellBounds);

            // These entries hold attributes and child elements that were recorded on the bounds
            // from the copied element's original parent cell.
            @SuppressWarnings("unchecked")
            Map<String, String> attributes = (Map<String, String>) parentCellBounds.getData("ATTRIBUTES_TO_CLONE_FROM_PARENT_CELL");
            @SuppressWarnings("unchecked")
            List<Element> children = (List<Element>) parentCellBounds.getData("CHILDREN_TO_CLONE_FROM_PARENT_CELL");

            if (attributes != null && !attributes.isEmpty())
            {
               for (Map.Entry<String, String> entry : attributes.entrySet())
               {
                  String value = entry.getValue();
                  // Empty values are skipped. Names outside CELL_ATTRIBUTE_NAMES are only logged
                  // as warnings.
                  if (Strings.isNullOrEmpty(value))
                  {
                     continue;
                  }

                  String attrName = entry.getKey();
                  if (TransformIntoGridInput.CELL_ATTRIBUTE_NAMES.contains(attrName))
                  {
                     GridSystemFixerHelper.changeAttributeValue(
                           destinationCell,
                           attrName,
                           value,
                           undoOperations,
                           redoOperations,
                           rootElement);
                  }
                  else
                  {
                     Logs.logWarning(
                           new StringBuilder()
                                 .append("Cannot transfer attribute ")
                                 .append(entry)
                                 .toString(),
                           WRUIPlugin.getDefault().getBundle());
                  }
               }
            }

            if (children != null && !children.isEmpty())
            {
               for (Element otherChild : children)
               {
                  String tag = otherChild.getQualifiedName();
                  // Only tags listed in CELL_CHILDREN_TAGS are transferred; others are logged and
                  // skipped.
                  if (!TransformIntoGridInput.CELL_CHILDREN_TAGS.contains(tag))
                  {
                     Logs.logWarning(
                           new StringBuilder()
                                 .append("Cannot transfer element ")
                                 .append(otherChild.asXML())
                                 .toString(),
                           WRUIPlugin.getDefault().getBundle());
                     continue;
                  }

                  // Each accepted child goes through createCopy with the current model id before
                  // it becomes an element. If that fails, only this child is skipped.
                  Element newOtherChild = MFElementHelper.createCopy(otherChild, getModelId());
                  IMFElement newChild = createElement(newOtherChild);
                  if (newChild == null)
                  {
                     Logs.logWarning(
                           new StringBuilder()
                                 .append("Cannot create element from:\n")
                                 .append(newOtherChild.asXML())
                                 .toString(),
                           WRUIPlugin.getDefault().getBundle());
                     continue;
                  }

                  Operations.addNode(
                        newChild,
                        destinationCell,
                        null,
                        false,
                        undoOperations,
                        redoOperations,
                        rootElement);
               }
            }
         }

         // The spans are applied last, to whichever cell ended up holding the clone.
         GridSystemFixerHelper.changeSpanValues(
               destinationCell,
               rowSpan,
               columnSpan,
               undoOperations,
               redoOperations,
               rootElement);
      }
   }

   /**
    * For one grid cell, this holds the squares it occupies (usedSpace), the part the pasting mask
    * covers (partToRemove) and what is left (remainingSpace). All three are null for an empty
    * model cell. remainingSpace is null when nothing is covered and empty when everything is.
    */
   private final static class RemainingSpaceInfo
   {

      final SquaresGroup usedSpace;
      final SquaresGroup partToRemove;
      final SquaresGroup remainingSpace;

      RemainingSpaceInfo(GridCell myGridCell, SquaresGroup pastingMask)
      {
         Preconditions.checkNotNull(myGridCell);
         Preconditions.checkNotNull(pastingMask);
         // The mask must mark at least one square, which takes at least one clone.
         Preconditions.checkState(!pastingMask.isEmpty());

         if (myGridCell.modelCell.isEmpty())
         {
            this.usedSpace = null;
            this.partToRemove = null;
            this.remainingSpace = null;
            return;
         }

         // The cell's squares are drawn on a fresh group from the mask's own provider, so both
         // share the same grid size.
         this.usedSpace = Squares.SquaresGroups.fillSquaresGroup(
               pastingMask.getSquaresGroups().get(),
               myGridCell
         ).setUnmodifiable();

         // Copies are combined here, so the frozen usedSpace and partToRemove groups are not the
         // ones passed to and() or not().
         this.partToRemove = usedSpace.getCopy().and(pastingMask).setUnmodifiable();
         if (partToRemove.isEmpty())
         {
            this.remainingSpace = null;
         }
         else
         {
            // Used squares that the mask does not cover: usedSpace and not partToRemove.
            this.remainingSpace = usedSpace.getCopy().and(partToRemove.getCopy().not()).setUnmodifiable();
         }
      }
   }
}
