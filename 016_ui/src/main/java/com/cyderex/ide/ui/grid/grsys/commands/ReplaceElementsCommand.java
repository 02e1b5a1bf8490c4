/*
 * Wraps a move of model elements next to or into a target grid cell as an undoable command. The
 * constructor counts the selection and asks ReplacingMode for a mode. A null mode marks the
 * placement as unsupported and disables the command. Execution hands the elements, target, mode
 * and zone to an ElementsPlacer, which records the operations.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.ui.grid.grsys.editparts.PlacingZone;

import java.util.Collection;
import java.util.List;

public final class ReplaceElementsCommand extends AbstractPlaceElementsCommand {
  private final int elementsSize;
  private final Collection<IMFElement> elementsToMove;
  private final ReplacingMode mode;

  public ReplaceElementsCommand(Collection<IMFElement> elementsToMove, GridCell myTargetCell, PlacingZone placingZone) {
    super(myTargetCell, placingZone);
    this.elementsToMove = elementsToMove;
    // A null collection counts as empty and leaves mode null. The label reads "Replace 1 element"
    // or "Replace 3 elements".
    this.elementsSize = elementsToMove != null ? elementsToMove.size() : 0;
    if (elementsSize > 0) {
      this.mode = ReplacingMode.computeMode(elementsToMove, myTargetCell, placingZone);
      setLabel(new StringBuilder("Replace ")
              .append(elementsSize)
              .append(" element")
              .append(elementsSize != 1 ? "s" : "")
          .toString()
      );
    } else
      this.mode = null;
  }

  @Override
  public boolean canExecute() {
    if (elementsSize <= 0 || mode == null)
      return false;
    return true;
  }

  @Override
  protected void doExecute(List<IMFOperation> undoOperations, List<IMFOperation> redoOperations, IMFRootElement rootElement,
      MFUpdater.MFUpdaterDebugInfo debugInfo) {
    // Refuses to run whenever canExecute would, such as when the zone is unsupported.
    Preconditions.checkState(canExecute());

    new ElementsPlacer(elementsToMove, myTargetCell, mode, placingZone).place(
            undoOperations,
            redoOperations,
            rootElement,
            getClass(),
            debugInfo
        );
  }

  @Override
  public String toString() {
    return new StringBuilder(getClass().getSimpleName())
          .append("[")
          .append(getLabel())
          .append(".")
          .append(placingZone)
          .append(".")
          .append(mode)
          .append(" in ")
          .append(placingZone)
          .append("]")
        .toString();
  }
}
