/*
 * Creates the first row of a grid: the action is enabled only when a grid is selected and has no
 * "layout:Row" elements, and running executes an AddRowCommand for it on the part's command stack.
 */
package com.cyderex.ide.ui.grid.std.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.ui.actions.AbstractGridAction;
import com.cyderex.ide.ui.grid.std.commands.AddRowCommand;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

public class AddRowAction extends AbstractGridAction {
  
  public AddRowAction(final IWorkbenchPart part) {
    super(part);
  }
  
  protected final boolean calculateEnabled() {
    IMFElement selectedElem = SelectionHelper.getModelElement(getSelection(), true);
    if (selectedElem instanceof IGrid) {
      // Once the grid holds any matching row, the action turns off, and per-cell row actions take
      // over.
      return ((IGrid) selectedElem).selectElements("layout:Row").isEmpty();
    }
    return false;
  }

  public void run() {
    // The cast to IGrid relies on calculateEnabled having matched a grid.
    AddRowCommand cmd = new AddRowCommand((IGrid) SelectionHelper.getModelElement(getSelection(), true));
    updateEditPartViewer(cmd);
    this.getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
  }
}
