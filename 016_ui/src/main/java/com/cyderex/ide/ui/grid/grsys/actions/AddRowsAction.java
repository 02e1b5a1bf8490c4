/*
 * Inserts rows above or below the selected rows by executing the row handle's insert command on
 * the page's command stack.
 */
package com.cyderex.ide.ui.grid.grsys.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;

import org.eclipse.ui.IWorkbenchPart;

public final class AddRowsAction
  extends AbstractManageRowsAction
{
  private final boolean above;
  
  public AddRowsAction(IWorkbenchPart part, GrSysViewPageConfiguration conf, boolean above)
  {
    super(part, conf);
    this.above = above;
  }
  
  public void doRun()
  {
    try {
      // Uses the handle cached by the last enablement check; a missing handle or a command that
      // cannot execute throws, and the error is only logged.
      AbstractMFCommand cmd = getSelectionRowHandle().getInsertRowsCommand(above);
      Preconditions.checkState(cmd.canExecute());
      conf.getCommandStack().execute(cmd);
    }
    catch (Throwable t) {
      Logs.logError(t, t.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
    }
  }
}
