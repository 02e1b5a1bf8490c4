/*
 * Opens the grid behind the current selection in the editor, resolving cells and grid containers
 * to a grid, and is enabled only when that grid has a root element and is not already the one
 * shown.
 */
package com.cyderex.ide.ui.grid.grsys.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IGridContainer;
import com.cyderex.ide.ui.grid.actions.UpGridAction;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;

import org.eclipse.ui.IWorkbenchPart;

public final class GoIntoGridAction
  extends GrSysSelectionAction
{
  public GoIntoGridAction(IWorkbenchPart part, GrSysViewPageConfiguration conf)
  {
    super(part, conf);
  }
  
  public IGrid getGrid()
  {
    Object obj = SelectionHelper.getModelElement(getSelection(), true);
    // Panel-like elements never resolve to a grid.
    if ((obj instanceof IGenericPanelLike))
      return null;
    if (((obj instanceof ICell)) && 
      (GridType.CELL == GridType.getParentGridType((ICell)obj))) {
      // A cell inside a CELL-type grid stands for the element two levels up, which is then handled
      // as a grid or container below.
      obj = ((IMFElement)obj).getParentElement().getParentElement();
    }
    if ((obj instanceof IGrid))
      return (IGrid)obj;
    if ((obj instanceof IGridContainer))
      return GridHelper.getSingleGrid((IGridContainer)obj, false);
    return null;
  }
  
  protected final boolean calculateEnabled()
  {
    IGrid grid = getGrid();
    if ((grid != null) && (grid.getRootElement() != null)) {
      // Disabled when the resolved grid is already the page's current root.
      if (conf.getCurrentGridRootModel() == grid) {
        return false;
      }
      return true;
    }
    return false;
  }
  
  public void doRun()
  {
    goInto(getGrid(), conf.getGraphEditor().getMultiEditor());
  }
  
  public static final void goInto(IGrid grid, MFMultiEditor multiEditor)
  {
    UpGridAction.perform(grid, multiEditor);
  }
}
