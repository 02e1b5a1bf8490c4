/*
 * Pastes clipboard clones into the core cell of the target grid in row-major order of their
 * recorded parent cell bounds. Each clone is turned into a model element through createElement. A
 * pasted cell is first placed inside a fresh one-cell grid of CELL type, in place of that grid's
 * own core cell, so the target receives a grid and not a bare cell.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.collect.Lists;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.ide.core.grid.grsys.converter.GridSystemFixerHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.core.grid.managers.GridSystem;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.ui.grid.grsys.actions.ParentCellBoundsCollection;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.dom4j.Element;
import org.eclipse.core.runtime.IStatus;

public final class GrSysPasteIntoCellCommand extends AbstractGrSysPasteCommand {

  public GrSysPasteIntoCellCommand(GrSysViewPageConfiguration conf,
      IGrid targetGrid, ParentCellBoundsCollection parentCellBoundsCollection,
      int startingRowIndex, int startingColumnIndex,
      Collection<IMFElement> elementsToRemove) {
    super(conf, targetGrid, parentCellBoundsCollection, startingRowIndex,
        startingColumnIndex, elementsToRemove);
  }

  @Override
  IStatus doPrecompute() {
    return null;
  }

  @Override
  void doPaste(List<IMFOperation> undoOperations,
      List<IMFOperation> redoOperations, IMFRootElement rootElement) {
    final ICell targetLocation = GridType.getCoreCell(targetGrid);
    final List<Element> sortedClones = Lists.newArrayList(clones.keySet());
    Collections.sort(sortedClones, new Comparator<Element>() {

      private int evaluate(GridSystem.ParentCellBounds bounds) {
        // Row-major sort key: row 2, column 5 gives 2005, which sorts before row 3, column 0 at
        // 3000; the order holds only while column indexes stay below 1000.
        return bounds.rowIndex * 1000 + bounds.columnIndex;
      }

      @Override
      public int compare(Element o1, Element o2) {
        final int v1 = evaluate(clones.get(o1));
        final int v2 = evaluate(clones.get(o2));
        return v1 - v2;
      }
    });
    for (Element clone : sortedClones) {
      IMFElement newElement = createElement(clone);
      if (newElement == null) {
        // A clone that cannot be created stops the rest of the paste; operations already added for
        // earlier clones remain in the lists.
        return;
      }
      if (newElement instanceof ICell) {
        final IGrid newGrid = GridSystemFixerHelper.createDefaultGrid(1, false, GridType.CELL);
        // take new cell
        MFElement newCoreCell = (MFElement) GridType.getCoreCell(newGrid);
        final MFElement newParentCoreCell = (MFElement) newCoreCell.getParentElement();
        // The default core cell is swapped out for the pasted cell, so the new grid wraps the
        // pasted cell itself.
        newParentCoreCell.removeChild(newCoreCell);
        newParentCoreCell.addChild(newElement, null);
        newElement = newGrid;
      }
      // Adds each element to the target's core cell in sorted order and records the addition in
      // the undo and redo lists.
      Operations.addNode(newElement, targetLocation, null, false, undoOperations,
          redoOperations, rootElement);
    }
  }
}
