/*
 * Wraps a set of selected grid cells into a new nested grid. calculateEnabled turns the action on
 * only when at least two selected edit parts show cells of the same grid. run turns the selection
 * into a cell set and lets SurroundWithGridCommand decide whether the grid and the selection can
 * be wrapped. It reports a problem in an error dialog, or otherwise executes the command on the
 * part's command stack.
 */
package com.cyderex.ide.ui.grid.std.actions;

import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.ui.actions.AbstractGridAction;
import com.cyderex.ide.ui.grid.std.commands.SurroundWithGridCommand;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public final class SurroundWithGridAction extends AbstractGridAction {
	
	private final static boolean DISABLED = "".equals("xxx");
	
	static {
		if(DISABLED) {
			MFDebugHelper.printOutTraceLine("Restore..." +  MFDebugHelper.MULTI_SPACE);
		}
	}
  public SurroundWithGridAction(IWorkbenchPart part) {
    super(part);
  }

  @Override
  protected final boolean calculateEnabled() {
	  
	if(DISABLED) {
		return false;
	}

    List<?> selection = getSelectedObjects();
    // One selected cell is never enough. Every further item is compared with the first item's grid
    // by identity, so cells of two different grids, or any item that is not a cell, disable the
    // action.
    if (selection.size() < 2) {
      return false;
    }
    IGrid parentGrid = getParentGrid(selection.get(0));
    if (parentGrid == null) {
      return false;
    }
    for (int i=1; i<selection.size(); i++) {
      if (parentGrid != getParentGrid(selection.get(i))) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void run() {
    List<?> selectedObjs = getSelectedObjects();
    SurroundWithGridCommand cmd = new SurroundWithGridCommand(getCells(selectedObjs));
    // The grid check comes first, so a broken structure is reported ahead of a non-rectangular
    // selection. With no usable display the method returns without any feedback.
    if (cmd.isInvalidGrid()) {
      Display display = PlatformUI.getWorkbench().getDisplay();
      if (display != null && !display.isDisposed()) {
        MessageDialog.openError(display.getActiveShell(),
                                "Surround With Grid Problems",
                                "Unable to surround with grid. The grid structure is invalid.");
      }
      return;
    }
    if (cmd.isInvalidSelection()) {
      Display display = PlatformUI.getWorkbench().getDisplay();
      if (display != null && !display.isDisposed()) {
        MessageDialog.openError(display.getActiveShell(),
                                "Surround With Grid Problems",
                                "Unable to surround with grid. Selected cells do not compose a rectangular region.");
      }
      return;
    }
    updateEditPartViewer(cmd);
    CommandStack commandStack = getWorkbenchPart().getAdapter(CommandStack.class);
    commandStack.execute(cmd);
  }
  
  /**
   * Walks from cell to row to grid. Returns null when the item is not an edit part, its model is
   * not a cell, or the grandparent is not a grid.
   */
  private IGrid getParentGrid(Object selectedObj) {
    if (!(selectedObj instanceof EditPart)) {
      return null;
    }
    Object model = ((EditPart)selectedObj).getModel();
    if (!(model instanceof ICell)) {
      return null;
    }
    ICell cell = (ICell)model;
    if (!(cell.getParentElement().getParentElement() instanceof IGrid)) {
      return null;
    }
    return (IGrid)cell.getParentElement().getParentElement();
  }
  
  /**
   * The unchecked casts rely on calculateEnabled having accepted only cell edit parts. The HashSet
   * drops a cell selected twice.
   */
  private Set<ICell> getCells(List<?> selectedObjects) {
    Set<ICell> cells = new HashSet<ICell>();
    for (Iterator<?> i = selectedObjects.iterator(); i.hasNext(); ) {
      cells.add((ICell)((EditPart)i.next()).getModel());
    }
    return cells;
  }
}
