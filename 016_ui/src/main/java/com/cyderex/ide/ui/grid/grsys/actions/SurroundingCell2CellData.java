/*
 * Validates a selection of content inside one input core cell and captures what is needed to wrap
 * that content in a new cell-type container. The static get resolves each selected cell-content
 * edit part to a model element; a nested cell stands for its grandparent element. It rejects the
 * selection with null unless all items share the same input core cell edit part. It then collects
 * the core cell's children that were selected, in document order, and hands them to the private
 * constructor. buildCommand turns the stored data into a SurroundCell2CellCommand, or logs and
 * returns null if construction throws.
 */
package com.cyderex.ide.ui.grid.grsys.actions;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.grsys.commands.SurroundCell2CellCommand;
import com.cyderex.ide.ui.grid.grsys.editparts.AbstractCellContentEditPart;
import com.cyderex.ide.ui.grid.grsys.editparts.AbstractCellEditPart;
import com.cyderex.ide.ui.grid.grsys.editparts.CellEditPartType;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;

/**
 * Both grid types passed to the base are CELL: the source is a cell and the wrapper is a cell.
 */
final class SurroundingCell2CellData extends AbstractSurroundingContainerData<SurroundCell2CellCommand>
{
   private final ICell sourceCoreCell;
   private final List<IMFElement> contentsToMove;

   private SurroundingCell2CellData(GrSysViewPageConfiguration conf, ICell sourceCoreCell, List<IMFElement> contentsToMove)
   {
      super(conf, GridType.CELL, GridType.CELL);
      this.sourceCoreCell = sourceCoreCell;
      // The checks run after assignment, but a null still throws before the object can be used.
      Preconditions.checkNotNull(sourceCoreCell);
      Preconditions.checkNotNull(contentsToMove);
      // The stored list is a read-only view over the caller's list, which must not be empty.
      this.contentsToMove = Collections.<IMFElement> unmodifiableList(contentsToMove);
      Preconditions.checkState(!contentsToMove.isEmpty());
   }

   @Override
   public SurroundCell2CellCommand buildCommand()
   {
      try
      {
         return new SurroundCell2CellCommand(conf, sourceCoreCell, contentsToMove, targetGridType);
      }
      catch (Throwable exception)
      {
         Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
         // A null command tells the caller that the surround could not be built.
         return null;
      }
   }

   /**
    * Returns null for an empty selection, for any item that is not cell content, for content
    * outside an input core cell, or for content under two different cells.
    */
   static SurroundingCell2CellData get(GrSysViewPageConfiguration conf, ISelection selection, int columnCount)
   {
      if (selection == null || selection.isEmpty())
      {
         return null;
      }
      AbstractCellEditPart<?> parenCellEditPart = null;
      Set<IMFElement> contentsSet = Sets.newHashSet();
      for (Object obj : Selections.toStructuredSelection(selection).toArray())
      {
         IMFElement content = null;
         if (obj instanceof AbstractCellContentEditPart<?, ?>)
         {
            AbstractCellContentEditPart<?, ?> cellContentEditPart = (AbstractCellContentEditPart<?, ?>) obj;
            // A selected nested cell is represented by the element two levels above it, so that
            // whole structure is moved.
            if (cellContentEditPart.getModel() instanceof ICell)
            {
               ICell cell = (ICell) cellContentEditPart.getModel();
               content = cell.getParentElement().getParentElement();
            }
            else
            {
               content = (IMFElement) cellContentEditPart.getModel();
            }
            AbstractCellEditPart<?> cellEditPart = cellContentEditPart.getParent();
            if (cellEditPart == null || CellEditPartType.INPUT_CORE_CELL != cellEditPart.type)
            {
               return null;
            }
            // The first item fixes the parent; every later item must have the very same edit part
            // instance.
            if (parenCellEditPart == null && cellEditPart != null)
            {
               parenCellEditPart = cellEditPart;
            }
            else
            {
               // Content under a different parent cell is logged and yields null.
               if (parenCellEditPart != cellEditPart)
               {
                  Logs.logError(
                        "Invalid parent\n" + cellEditPart + "\ninstead of\n" + parenCellEditPart,
                        WRUIPlugin.getDefault().getBundle());
                  return null;
               }
            }
         }
         // Content also stays null for items that are not cell-content edit parts, so any other
         // selected object rejects the whole selection.
         if (content == null)
         {
            return null;
         }
         // The set drops duplicates, for example two nested cells that share the same grandparent
         // element.
         contentsSet.add(content);
      }
      if (parenCellEditPart == null || contentsSet.isEmpty())
      {
         return null;
      }
      ICell sourceCoreCell = parenCellEditPart.getModelCell();
      // Throws IllegalStateException unless the core cell's parent grid type is CELL.
      Preconditions.checkState(GridType.CELL == GridType.getParentGridType(sourceCoreCell));
      List<IMFElement> contentsToMove = Lists.newArrayList();
      // Walking the children keeps document order: with children A, B, C and a selection of C and
      // A, the list is A, C.
      for (IMFElement child : sourceCoreCell.selectElements("*"))
      {
         if (contentsSet.contains(child))
         {
            contentsToMove.add(child);
         }
      }
      // Every selected element must be a direct child of the core cell; otherwise
      // IllegalStateException is thrown.
      Preconditions.checkState(contentsToMove.containsAll(contentsSet));
      return new SurroundingCell2CellData(conf, sourceCoreCell, contentsToMove);
   }
}
