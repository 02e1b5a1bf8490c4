/*
 * Base for row actions that are enabled only when the pointer is over a selection row handle and
 * at least one row is selected; the enablement check caches that handle for subclasses to use when
 * they run.
 */
package com.cyderex.ide.ui.grid.grsys.actions;

import com.cyderex.ide.ui.grid.grsys.editparts.SelectionRowHandle;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;
import com.cyderex.ide.ui.grid.grsys.views.RowsSelectionManager;

import org.eclipse.ui.IWorkbenchPart;

abstract class AbstractManageRowsAction
  extends GrSysSelectionAction
{
  private SelectionRowHandle fSelectionRowHandle;
  
  AbstractManageRowsAction(IWorkbenchPart part, GrSysViewPageConfiguration conf)
  {
    super(part, conf);
  }
  
  protected final boolean calculateEnabled()
  {
    // Cleared first so a failed check never leaves a handle from an earlier one; for example, zero
    // selected rows yields false and a null handle.
    fSelectionRowHandle = null;
    GrSysViewPageConfiguration.GrSysLocationInfo grSysLocationInfo = conf.getGrSysLocationInfo();
    if ((grSysLocationInfo != null) && ((grSysLocationInfo.handle instanceof SelectionRowHandle))) {
      RowsSelectionManager rowsSelectionManager = conf.getRowsSelectionManager();
      if (rowsSelectionManager.getSelectedRows() > 0) {
        fSelectionRowHandle = ((SelectionRowHandle)grSysLocationInfo.handle);
      }
    }
    if (fSelectionRowHandle != null) {
      return true;
    }
    return false;
  }
  
  protected final SelectionRowHandle getSelectionRowHandle()
  {
    return fSelectionRowHandle;
  }
}
