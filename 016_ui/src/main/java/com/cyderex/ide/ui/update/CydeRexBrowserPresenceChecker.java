/*
 * Shows a browser-setup popup on macOS when the "browsers" preference under
 * "org.eclipse.ui.browser" has no value. checkBrowserPreference starts a background thread that
 * reads the preference, then switches to the UI thread with syncExec to build and open the popup.
 * The singleton INSTANCE keeps the running flag and the popup between calls. Failures on the
 * worker are logged rather than passed to the caller.
 */
package com.cyderex.ide.ui.update;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.dialogs.CydeRexSetBrowserPopup;
import com.cyderex.ide.ui.WRUIPlugin;

import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.Platform;

public final class CydeRexBrowserPresenceChecker {

  public static final CydeRexBrowserPresenceChecker INSTANCE =
      new CydeRexBrowserPresenceChecker();

  /**
   * Set while a worker is checking, so a call that arrives meanwhile returns without checking
   * again. It is cleared in finally even when the check fails.
   */
  private boolean running = false;
  /**
   * Built on the first popup request and reused afterwards; create() is called on it again before
   * each open.
   */
  private CydeRexSetBrowserPopup popup;

  public void checkBrowserPreference() {
    try {
      final Throwable[] throwables = new Throwable[1];
      Thread t = new Thread(new Runnable() {
        public void run() {
          if (running) {
            return;
          }
          try {
            running = true;
            doCheckBrowserPreference();
          } catch (Throwable e) {
            Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
          } finally {
            running = false;
          }
        }
      });
      t.start();
      if (throwables[0] != null) {
        throw throwables[0];
      }
    } catch (Throwable exception) {
      Logs.logError(exception, exception.getLocalizedMessage(),
          WRUIPlugin.getDefault().getBundle());
    }
  }

  private void doCheckBrowserPreference() throws Throwable {
    if (SystemUtils.IS_OS_MAC) {
      String browser = Platform.getPreferencesService().getString(
          "org.eclipse.ui.browser", "browsers", null, null);
      // getString is given a null default, so null here means no browser list has been stored.
      if (browser == null) {
        openSetBrowserPopup();
      }
    }
  }

  private void openSetBrowserPopup() throws Throwable {
    final Throwable[] throwables = new Throwable[1];
    // syncExec blocks this worker until the UI thread has opened the popup. An error raised on the
    // UI thread is captured in throwables and rethrown here, where the worker's catch logs it.
    Displays.getDisplay().syncExec(new Runnable() {
      public void run() {
        try {
          if (popup == null) {
            // The sentence about Tomcat permissions is added only for non-community editions.
            popup = new CydeRexSetBrowserPopup(
                Workbenches.getActiveShell(),
                "Actions Required",
                "Complete the installation configuring the browser"
                    + (WRUIStartupPlugin.EDITION_ID.isCommunity ? ""
                        : " <br/>and enabling Tomcat executable permissions")
                    + ". <br/>" + "<a>Click here for details</a>"
                    + "<br/><br/>");
          }
          popup.create();
          // The shell exists only after create(), which is why the fixed 325 by 90 size is set
          // between create and open.
          popup.getShell().setSize(325, 90);
          popup.open();
        } catch (Throwable e) {
          throwables[0] = e;
        }
      }
    });
    if (throwables[0] != null) {
      throw throwables[0];
    }
  }

}
