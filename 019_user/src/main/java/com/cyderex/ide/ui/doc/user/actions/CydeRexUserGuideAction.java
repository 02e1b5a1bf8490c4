/*
 * Workbench window action that counts a user-guide use and opens the workbench help contents under
 * a busy cursor. The help system is captured in init, so run relies on init having been called
 * first.
 */
package com.cyderex.ide.ui.doc.user.actions;

import com.cyderex.commons.startup.UsageStatisticsManager;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

public class CydeRexUserGuideAction implements IWorkbenchWindowActionDelegate {
  private IWorkbenchHelpSystem helpSystem;

  @Override
  public void init( IWorkbenchWindow window ) {
    helpSystem = PlatformUI.getWorkbench().getHelpSystem();
  }

  @Override
  public void run( IAction action ) {
    // Uses the same usage counter as the PDF guide action, so both actions add to one count.
    UsageStatisticsManager.UsageStatisticsType.WEBML_USER_GUIDE.increment();
    BusyIndicator.showWhile( null, new Runnable() {
      @Override
      public void run() {
        // Opens the full help contents, not a single CydeRex page.
        helpSystem.displayHelp();
      }} );
  }

  @Override
  public void selectionChanged( IAction action, ISelection selection ) {
  }

  @Override
  public void dispose() {
  }
}
