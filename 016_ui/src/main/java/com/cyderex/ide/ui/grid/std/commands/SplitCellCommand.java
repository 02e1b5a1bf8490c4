/*
 * Splits a cell by removing its rowspan and colspan attributes. Execute keeps the old attribute
 * strings so that undo can put them back, and redo clears them again.
 */
package com.cyderex.ide.ui.grid.std.commands;

import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.model.ICell;

public final class SplitCellCommand extends AbstractMFCommand {

  private ICell cell;
  private String oldRowSpan;
  private String oldColSpan;

  public SplitCellCommand(ICell cell) {
    super(cell);
    setLabel("Split Cell");
    this.cell = cell;
  }

  @Override
  public final void execute() {
    // Only spans other than 1 are saved. A field left null means execute, undo and redo all leave
    // that attribute alone.
    if (GridCell.getSpan(cell, true) != 1) {
      oldRowSpan = cell.valueOf("@rowspan");
    }
    if (GridCell.getSpan(cell, false) != 1) {
      oldColSpan = cell.valueOf("@colspan");
    }
    if (oldRowSpan != null) {
      setAttribute(cell, "rowspan", null);
    }
    if (oldColSpan != null) {
      setAttribute(cell, "colspan", null);
    }
    endOperationSession();
    select(cell);
  }

  @Override
  public final void undo() {
    if (oldRowSpan != null) {
      setAttribute(cell, "rowspan", oldRowSpan);
    }
    if (oldColSpan != null) {
      setAttribute(cell, "colspan", oldColSpan);
    }
    endOperationSession();
    select(cell);
  }

  @Override
  public final void redo() {
    // Redo reuses the strings saved by the first execute rather than reading the cell again.
    if (oldRowSpan != null) {
      setAttribute(cell, "rowspan", null);
    }
    if (oldColSpan != null) {
      setAttribute(cell, "colspan", null);
    }
    endOperationSession();
    select(cell);
  }
}
