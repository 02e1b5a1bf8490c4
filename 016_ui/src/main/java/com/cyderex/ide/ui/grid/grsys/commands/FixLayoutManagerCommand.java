/*
 * Wraps a page layout fix in an undoable command: execute runs
 * AbstractGenericPagePostUpdateStrategy.fixPage into a fresh RedoUndoOperations, and undo and redo
 * replay those recorded operations, each ending the operation session.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.core.grid.managers.GridSystem;
import com.cyderex.ide.core.operations.AbstractGenericPagePostUpdateStrategy;
import com.cyderex.ide.model.IGenericPanelLike;

public final class FixLayoutManagerCommand extends AbstractMFCommand {

  /**
   * Stays null until the first execute; undo and redo read it, so they need a prior execute, and
   * the check at 212 allows only one execute per instance.
   */
  protected RedoUndoOperations operations = null;

  private final IGenericPanelLike page;

  private final boolean canBeAutomaticallyConveted;

  public FixLayoutManagerCommand(GridSystem gridSystem, IGenericPanelLike page,
      boolean canBeAutomaticallyConveted) {
    super(page.getRootElement());
    this.page = page;
    this.canBeAutomaticallyConveted = canBeAutomaticallyConveted;
  }

  @Override
  public boolean canExecute() {
    return true;
  }

  /**
   * Passing false leaves the operation session open so the caller can end it; the command itself
   * is returned.
   */
  public FixLayoutManagerCommand execute(boolean callEndOperationSession) {
    Preconditions.checkState(operations == null);
    operations = new RedoUndoOperations();
    AbstractGenericPagePostUpdateStrategy.fixPage(page, operations,
        getRootElement(), canBeAutomaticallyConveted);
    if (callEndOperationSession) {
      endOperationSession();
    }
    return this;
  }

  @Override
  public void execute() {
    execute(true);
  }

  @Override
  public void undo() {
    operations.executeUndoOperations();
    endOperationSession();
  }

  @Override
  public void redo() {
    operations.executeRedoOperations();
    endOperationSession();
  }
}
