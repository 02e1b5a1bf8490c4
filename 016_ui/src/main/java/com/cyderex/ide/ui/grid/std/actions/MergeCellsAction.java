/*
 * Merges several selected grid cells into one. Enablement checks only that at least two cell edit
 * parts share the same grid; run then builds a MergeCellsCommand from their models and lets the
 * command judge whether the grid is valid and the cells form a rectangle. On either failure it
 * shows an error dialog and executes nothing; otherwise it runs the command through the part's
 * command stack.
 */
package com.cyderex.ide.ui.grid.std.actions;

import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.ui.actions.AbstractGridAction;
import com.cyderex.ide.ui.grid.std.commands.MergeCellsCommand;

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

public final class MergeCellsAction extends AbstractGridAction {
  private static final boolean DISABLED = "".equals("xxx");

  static {
    if (DISABLED) {
      MFDebugHelper.printOutTraceLine("Restore..." + MFDebugHelper.MULTI_SPACE);
    }
  }

  public MergeCellsAction(IWorkbenchPart part) {
    super(part);
  }

  protected final boolean calculateEnabled() {
    if (DISABLED) {
      return false;
    }

    List<?> selection = getSelectedObjects();
    // Merging needs at least two selected objects; one or none disables it.
    if (selection.size() < 2) {
      return false;
    }
    IGrid parentGrid = getParentGrid(selection.get(0));
    if (parentGrid == null) {
      return false;
    }
    // Parent grids are compared by identity: two cells from one grid enable the action, but a
    // third cell from another grid, or any non-cell, disables it.
    for (int i = 1; i < selection.size(); i++) {
      if (parentGrid != getParentGrid(selection.get(i))) {
        return false;
      }
    }
    return true;
  }

  public void run() {
    List<?> selectedObjs = getSelectedObjects();
    MergeCellsCommand cmd = new MergeCellsCommand(getCells(selectedObjs));
    // Grid validity is checked before selection shape, so an invalid grid reports that message
    // even if the selection is also non-rectangular.
    if (cmd.isInvalidGrid()) {
      Display display = PlatformUI.getWorkbench().getDisplay();
      // The dialog is skipped when there is no usable display, but the action still returns
      // without executing.
      if (display != null && !display.isDisposed()) {
        MessageDialog.openError(display.getActiveShell(), "Merge Problems",
            "Unable to merge cells. The grid structure is invalid.");
      }
      return;
    } else if (cmd.isInvalidSelection()) {
      Display display = PlatformUI.getWorkbench().getDisplay();
      if (display != null && !display.isDisposed()) {
        MessageDialog.openError(display.getActiveShell(), "Merge Problems",
            "Unable to merge cells. Selected cells do not compose a rectangular region.");
      }
      return;
    }
    updateEditPartViewer(cmd);
    this.getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
  }

  /**
   * Returns the cell's grandparent when it is an IGrid, or null for non-edit-parts, non-cell
   * models or other structures.
   */
  protected IGrid getParentGrid(Object selectedObj) {
    if (!(selectedObj instanceof EditPart)) {
      return null;
    }
    Object model = ((EditPart) selectedObj).getModel();
    if (!(model instanceof ICell)) {
      return null;
    }
    ICell cell = (ICell) model;
    if (!(cell.getParentElement().getParentElement() instanceof IGrid)) {
      return null;
    }
    return (IGrid) cell.getParentElement().getParentElement();
  }

  protected Set<ICell> getCells(List<?> selectedObjects) {
    // A set drops duplicate cells; the casts assume every selected object is a cell edit part,
    // which calculateEnabled ensures.
    Set<ICell> cells = new HashSet<ICell>();
    for (Iterator<?> i = selectedObjects.iterator(); i.hasNext();) {
      cells.add((ICell) ((EditPart) i.next()).getModel());
    }
    return cells;
  }

}
