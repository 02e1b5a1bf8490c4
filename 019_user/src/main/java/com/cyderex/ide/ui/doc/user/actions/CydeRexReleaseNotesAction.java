/*
 * Workbench window action that counts a release-notes use and then shows a fixed HTML page from
 * the doc bundle in the workbench help system, under a busy cursor. init must run before run,
 * since run uses the help system that init stores.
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

@Deprecated
public class CydeRexReleaseNotesAction implements IWorkbenchWindowActionDelegate {
  private IWorkbenchHelpSystem helpSystem;

  @Override
  public void init( IWorkbenchWindow window ) {
    helpSystem = PlatformUI.getWorkbench().getHelpSystem();
  }

  @Override
  public void run( IAction action ) {
    UsageStatisticsManager.UsageStatisticsType.WR_RELEASE_NOTES.increment();
    // With a null display, BusyIndicator uses the current thread's display, and the help page is
    // requested synchronously inside it.
    BusyIndicator.showWhile( null, new Runnable() {
      @Override
      public void run() {
        helpSystem.displayHelpResource( "/com.cyderex.ide.ui.doc.user/HTML/ReleaseNotes.html" );
      }} );
  }

  @Override
  public void selectionChanged( IAction action, ISelection selection ) {
  }

  @Override
  public void dispose() {
  }
}
