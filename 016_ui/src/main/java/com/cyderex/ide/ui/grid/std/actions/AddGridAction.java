/*
 * Adds a grid to the selected container when it has none yet, running an AddGridCommand through
 * the workbench part's command stack. Sub-pages are excluded, and pages qualify only when they are
 * top level.
 */
package com.cyderex.ide.ui.grid.std.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IGridContainer;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.ui.actions.AbstractGridAction;
import com.cyderex.ide.ui.grid.std.commands.AddGridCommand;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

public class AddGridAction extends AbstractGridAction {

  public AddGridAction(final IWorkbenchPart part) {
    super(part);
  }

  protected final boolean calculateEnabled() {
    IMFElement selectedElem = SelectionHelper.getModelElement(getSelection(), true);
    // Checked first, so a sub-page is rejected even if it is also a grid container.
    if (selectedElem instanceof ISubPage) {
      return false;
    }
    if (!(selectedElem instanceof IGridContainer))
      return false;
    // For example, a top-level page without a grid enables the action, while a nested page or a
    // page that already has a grid does not.
    if (selectedElem instanceof IPage) {
      return ((IPage) selectedElem).isTopLevel() && ((IGridContainer) selectedElem).getGrid() == null;
    }
    return ((IGridContainer) selectedElem).getGrid() == null;
  }

  public void run() {
    // The selected element is passed uncast because the command takes the general element type.
    AddGridCommand cmd = new AddGridCommand((SelectionHelper.getModelElement(getSelection(), true)));
    updateEditPartViewer(cmd);
    this.getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
  }
}
