/*
 * Counts a wiki use and opens a fixed wiki address in the workbench's external browser, under a
 * busy cursor. The action keeps no state, so init and the other delegate callbacks are empty.
 */
package com.cyderex.ide.ui.doc.user.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.startup.UsageStatisticsManager;

import java.net.URL;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

public class CydeRexWikiAction implements IWorkbenchWindowActionDelegate {
  @Override
  public void init( IWorkbenchWindow window ) {}

  @Override
  public void run( IAction action ) {
    UsageStatisticsManager.UsageStatisticsType.WR_WIKI.increment();
    BusyIndicator.showWhile( null, new Runnable() {
      @Override
      public void run() {
        IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();
        try {
          IWebBrowser browser = support.getExternalBrowser();
          browser.openURL( new URL( "http://wiki.product.example" ) );
        } catch (Throwable e) {
          ExceptionDialog.openException( Workbenches.getActiveShell(), "Error", "Unable to open browser", e );
        }
      }} );
  }

  @Override
  public void selectionChanged( IAction action, ISelection selection ) {}

  @Override
  public void dispose() {}
}
