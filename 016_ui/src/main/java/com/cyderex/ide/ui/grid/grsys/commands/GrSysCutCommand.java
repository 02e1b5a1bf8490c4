/*
 * Removes the selected elements from the current grid as one undoable command. A selected cell
 * stands for its parent grid, which must be of CELL type, so the whole wrapper grid is removed.
 * Each removal is recorded through Operations.removeNode, followed by one post-update on the
 * current grid. After redo the view moves up one grid level, and after undo the outline of the
 * elements is selected again; failures in either are only logged.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutLocation;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.actions.UpGridAction;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class GrSysCutCommand extends AbstractCommand {

  private final Collection<IMFElement> elements;

  private final GrSysViewPageConfiguration conf;

  /**
   * Taken from the current root edit part at construction and compared with each removed element's
   * grid at 323.
   */
  private final IGrid currentGrid;

  public GrSysCutCommand(IMFRootElement rootElement,
      Collection<IMFElement> elements, GrSysViewPageConfiguration conf) {
    super(rootElement, false);
    this.conf = conf;
    Preconditions.checkNotNull(conf);
    this.currentGrid = conf.getCurrentGridRootEditPart().getGrid();
    Preconditions.checkNotNull(currentGrid);
    this.elements = Collections.unmodifiableCollection(elements);
  }

  @Override
  public boolean canExecute() {
    return true;
  }

  protected void handleRedone() {
    try {
      // Catches Throwable so that any failure in this view step is logged instead of leaving redo
      // handling.
      UpGridAction.perform(currentGrid, conf.getGraphEditor().getMultiEditor());
    } catch (Throwable exception) {
      Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault()
          .getBundle());
    }
  }

  protected void handleUndone() {
    try {
      SpecialPagePartsHelper.selectGridOutline(elements, conf.layoutViewerEditorPart);
    } catch (Throwable exception) {
      Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault()
          .getBundle());
    }
  }

  protected void doExecute(List<IMFOperation> undoOperations,
      List<IMFOperation> redoOperations, IMFRootElement rootElement,
      MFUpdater.MFUpdaterDebugInfo debugInfo) {
    for (IMFElement selElement : elements) {
      final IMFElement elementToRemove;
      if (selElement instanceof ICell) {
        final ICell cell = (ICell) selElement;
        final IGrid parentgrid = GridHelper.getParentGrid(cell);
        GridType gridType = GridType.getType(parentgrid);
        Preconditions.checkState(GridType.CELL == gridType, "Unexpected cell");
        // The CELL-type wrapper grid is removed in place of the bare cell.
        elementToRemove = parentgrid;
      } else {
        elementToRemove = selElement;
      }
      // Layout locations must never be reached here, either directly or as a cell's parent grid.
      Preconditions.checkState(!(elementToRemove instanceof ILayoutLocation));
      final IMFElement parent = elementToRemove.getParentElement();
      // A null parent means the element is already detached, so it is skipped with a warning
      // instead of being removed twice.
      if (parent == null) {
        Logs.logWarning("Element already removed", WRUIPlugin.getDefault().getBundle());
      } else {
        final IGrid parentGrid = GridHelper.getParentGrid(elementToRemove);
        // The grids are compared by identity; a mismatch is only logged and the removal still goes
        // ahead.
        if (currentGrid != parentGrid) {
          Logs.logError(
              "Invalid parent grid:\n" + parentGrid + "\ninstead of:\n" + currentGrid,
              WRUIPlugin.getDefault().getBundle());
        }
        Operations.removeNode(elementToRemove, undoOperations, redoOperations,
            rootElement);
      }
    }
    // Posted once for the current grid after all removals, even when every element was skipped.
    Operations.postUpdate(currentGrid, undoOperations, redoOperations, rootElement,
        false, this.getClass(), debugInfo);
  }
}
