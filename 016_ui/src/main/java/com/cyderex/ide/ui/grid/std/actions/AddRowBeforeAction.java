/*
 * Inserts a row before the selected cell's row with an AddRowBeforeCommand run on the part's
 * command stack; a selected cell is required to enable it.
 */
package com.cyderex.ide.ui.grid.std.actions;

import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.ui.actions.AbstractGridAction;
import com.cyderex.ide.ui.grid.std.commands.AddRowBeforeCommand;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

public class AddRowBeforeAction extends AbstractGridAction {

  public AddRowBeforeAction(final IWorkbenchPart part) {
    super(part);
  }

  protected final boolean calculateEnabled() {
    return SelectionHelper.getModelElement(getSelection(), true) instanceof ICell;
  }

  public void run() {
    // The cell comes from the current selection; the cast depends on calculateEnabled.
    AddRowBeforeCommand cmd = new AddRowBeforeCommand((ICell) SelectionHelper.getModelElement(getSelection(), true));
    updateEditPartViewer(cmd);
    this.getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
  }

}
