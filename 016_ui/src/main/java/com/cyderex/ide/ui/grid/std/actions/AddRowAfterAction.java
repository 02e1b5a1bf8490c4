/*
 * Inserts a row after the selected cell's row by running an AddRowAfterCommand on the part's
 * command stack; the action is enabled only while a cell is selected.
 */
package com.cyderex.ide.ui.grid.std.actions;

import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.ui.actions.AbstractGridAction;
import com.cyderex.ide.ui.grid.std.commands.AddRowAfterCommand;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

public class AddRowAfterAction extends AbstractGridAction {

  public AddRowAfterAction(final IWorkbenchPart part) {
    super(part);
  }

  protected final boolean calculateEnabled() {
    return SelectionHelper.getModelElement(getSelection(), true) instanceof ICell;

  }

  public void run() {
    // The selection is read again here; enablement guarantees it resolves to a cell.
    AddRowAfterCommand cmd = new AddRowAfterCommand((ICell) SelectionHelper.getModelElement(getSelection(), true));
    updateEditPartViewer(cmd);
    this.getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
  }

}
