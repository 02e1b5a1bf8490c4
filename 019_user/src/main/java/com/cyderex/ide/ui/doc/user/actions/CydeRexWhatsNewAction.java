/*
 * Workbench window action that shows the What's New HTML page of the doc bundle through the
 * workbench help system, under a busy cursor. Unlike the release-notes and user-guide actions, it
 * records no usage statistic. run depends on the help system stored by init.
 */
package com.cyderex.ide.ui.doc.user.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

public class CydeRexWhatsNewAction implements IWorkbenchWindowActionDelegate {
  private IWorkbenchHelpSystem helpSystem;

  @Override
  public void init( IWorkbenchWindow window ) {
    helpSystem = PlatformUI.getWorkbench().getHelpSystem();
  }

  @Override
  public void run( IAction action ) {
    BusyIndicator.showWhile( null, new Runnable() {
      @Override
      public void run() {
        helpSystem.displayHelpResource( "/com.cyderex.ide.ui.doc.user/HTML/WhatsNew.html" );
      }} );
  }

  @Override
  public void selectionChanged( IAction action, ISelection selection ) {
  }

  @Override
  public void dispose() {
  }
}
