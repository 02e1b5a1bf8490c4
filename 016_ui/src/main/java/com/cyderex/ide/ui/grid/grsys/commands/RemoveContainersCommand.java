/*
 * Empties a list of grid cells in one batched model update. For each cell whose grandparent is a
 * grid, all of the cell's child elements are queued for deletion and that grid is queued for a
 * post-update. A single update call then produces the undo and redo operations.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;

import java.util.List;

public final class RemoveContainersCommand extends AbstractCommand {
  private final List<ICell> containers;

  public RemoveContainersCommand(List<ICell> containers, IMFRootElement rootElement) {
    super(rootElement, false);
    Preconditions.checkNotNull(rootElement);
    this.containers = containers;
  }

  @Override
  public boolean canExecute() {
    if (containers==null || containers.isEmpty()) return false;
    return true;
  }

  @Override
  protected void doExecute(List<IMFOperation> undoOperations, List<IMFOperation> redoOperations,
      IMFRootElement rootElement, MFUpdater.MFUpdaterDebugInfo debugInfo) {
    MFUpdater updater = rootElement.getModelUpdater();
    for (ICell container : this.containers) {
      if (container == null)
        continue;
      IMFElement parentCell = container.getParentElement();
      if (parentCell == null)
        continue;
      // The cast assumes the cell's grandparent is a grid; cells without a parent or grandparent
      // are skipped.
      IGrid parentGrid = (IGrid) parentCell.getParentElement();
      if (parentGrid == null)
        continue;
      updater.prepareToDelete(container.selectElements("*"), getClass(), debugInfo);
      updater.prepareToPostUpdate(parentGrid, getClass(), debugInfo);
    }
    RedoUndoOperations undoRedoOperations = updater.update(true);
    redoOperations.addAll(undoRedoOperations.getRedoOperations());
    // Undo operations are inserted ahead of any already in the list, so undoing this batch comes
    // before undoing earlier entries.
    undoOperations.addAll(0, undoRedoOperations.getUndoOperations());
  }
}
