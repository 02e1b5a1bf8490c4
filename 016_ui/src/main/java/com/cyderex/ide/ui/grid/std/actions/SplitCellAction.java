/*
 * Splits a merged cell: the action is enabled only when the selected cell spans more than one
 * position in either direction, and running executes a SplitCellCommand for it on the part's
 * command stack.
 */
package com.cyderex.ide.ui.grid.std.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.ui.actions.AbstractGridAction;
import com.cyderex.ide.ui.grid.std.commands.SplitCellCommand;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

public final class SplitCellAction extends AbstractGridAction {

  public SplitCellAction(IWorkbenchPart part) {
    super(part);
  }

  protected final boolean calculateEnabled() {
    IMFElement element = SelectionHelper.getModelElement(getSelection(), true);
    if (element instanceof ICell) {
      // Span is read for both values of the flag; for example spans of 1 and 1 disable the action,
      // while 2 and 1 enable it.
      return GridCell.getSpan((ICell) element, true) > 1 || GridCell.getSpan((ICell) element, false) > 1;
    }
    return false;
  }

  public void run() {
    // The cast relies on calculateEnabled having matched a spanning cell.
    SplitCellCommand cmd = new SplitCellCommand((ICell) SelectionHelper.getModelElement(getSelection(), true));
    updateEditPartViewer(cmd);
    this.getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
  }

}
