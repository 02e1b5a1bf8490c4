/*
 * Moves the grid page up from the shown grid to its parent grid, then selects in the outline the
 * element that was open before the move. The target is the parent grid of the model behind the
 * viewer's contents, and the action is enabled only when such a parent exists. The static helper
 * can be called with any grid and page configuration.
 */
package com.cyderex.ide.ui.grid.grsys.actions;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.actions.UpGridAction;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;

import org.eclipse.gef.EditPart;
import org.eclipse.ui.IWorkbenchPart;

public final class GoUpGridAction
  extends GrSysSelectionAction
{
  public GoUpGridAction(IWorkbenchPart part, GrSysViewPageConfiguration conf)
  {
    super(part, conf);
  }
  
  public IGrid getGrid()
  {
    EditPart contents = conf.getGridGraphicalViewer().getContents();
    Object model = contents != null ? contents.getModel() : null;
    if ((model instanceof IGrid)) {
      IGrid parentGrid = GridHelper.getParentGrid((IMFElement)model);
      if (parentGrid != null)
        return parentGrid;
    }
    return null;
  }
  
  protected final boolean calculateEnabled()
  {
    IGrid grid = getGrid();
    if (grid != null) {
      return true;
    }
    return false;
  }
  
  public void doRun()
  {
    performAndPreserveOldSelection(getGrid(), conf);
  }
  
  public static void performAndPreserveOldSelection(IGrid grid, GrSysViewPageConfiguration conf)
  {
    try {
      Preconditions.checkNotNull(grid);
      Preconditions.checkNotNull(grid.getRootElement());
      Preconditions.checkNotNull(conf);
      // Read before navigating, since it names the grid being left.
      IMFElement oldModel = conf.getCurrentGridRootModel();
      if ((oldModel instanceof IGrid))
      {
        // A CELL-type grid is represented by its core cell, and a grid directly under a sub page
        // by that sub page, so the outline selects that owner instead of the inner grid.
        if (GridType.CELL == GridType.getType((IGrid)oldModel))
        {
          oldModel = GridType.getCoreCell((IGrid)oldModel); } else {
          IMFElement p = oldModel.getParentElement();
          if ((p instanceof ISubPage))
            oldModel = p;
        }
      }
      UpGridAction.perform(grid, conf.getGraphEditor().getMultiEditor());
      if (oldModel != null) {
        conf.setOutlineSelection(Sets.newHashSet(new IMFElement[] { oldModel }));
      }
    }
    catch (Throwable t) {
      // Null arguments or failures while navigating are logged, not thrown, and skip the selection
      // step.
      Logs.logError(t, WRUIPlugin.getDefault().getBundle());
    }
  }
}
