/*
 * Queries a remote update service and, once a workbench window is visible, shows a popup
 * describing the available minor and major releases. search() starts a worker thread guarded by a
 * synchronized running flag. doSearch polls every two seconds until the active shell is visible,
 * builds the URL list and version, asks UpdatesClient for a status, and opens the popup through
 * syncExec on the UI thread. System properties can override the URL list, the version and the
 * popup text. A non-empty test description forces the popup and starts a separate release-notes
 * link check. The singleton INSTANCE owns the popup and closes it before opening a new one.
 */
package com.cyderex.ide.ui.update;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.startup.ProductUtils;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.dialogs.CydeRexUpgradePopup;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.services.updates.client.UpdatesClient;
import com.cyderex.services.updates.client.UpdatesStatus;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Platform;

public final class CydeRexUpgrader {

  /**
   * Debug output goes to standard out only when the system property enable4850_debug equals
   * "true", ignoring case.
   */
  private static final boolean DEBUG = false
      || "true".equalsIgnoreCase(
          System.getProperty("enable4850_debug"));
  /**
   * The value is negative, so clearUpdateAffordances returns at once and no timed close is
   * scheduled.
   */
  private static final long DURATION = -1L;
  public static final CydeRexUpgrader INSTANCE =
      new CydeRexUpgrader();

  private boolean running = false;
  private CydeRexUpgradePopup popup;
  /**
   * When non-empty, this value replaces the computed message and forces the popup even when no
   * update exists.
   */
  private static String TEST_DESCRIPTION =
      System.getProperty(
          "com.cyderex.ide.ui.update.CydeRexUpgrader.testDescription");

  private CydeRexUpgrader() {
  }

  public void search() {
    try {
      final Throwable[] throwables = new Throwable[1];
      Thread t = new Thread(new Runnable() {
        public void run() {
          // Checking and setting running under the instance lock lets only one search run at a
          // time; an overlapping call returns immediately.
          synchronized (CydeRexUpgrader.this) {
            if (running) {
              return;
            }
            running = true;
          }
          try {
            doSearch();
          } catch (Throwable e) {
            throwables[0] = e;
            Logs.logError(e, e.getLocalizedMessage(),
                WRUIPlugin.getDefault().getBundle());
          } finally {
            synchronized (CydeRexUpgrader.this) {
              running = false;
            }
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

  private void doSearch() throws Throwable {
    // Loops until the active shell is visible, sleeping 2000 ms between tries. Every exit path
    // returns after at most one status query.
    while (true) {
      if (isShellVisible()) {
        List<String> urls = getUrls();
        // An empty list means neither the system property nor the branding bundle supplied any
        // URLs.
        if (urls.isEmpty()) {
          Logs.logError("Missing update info urls");
          return;
        }
        String version = getVersion();
        if (DEBUG) {
          System.out.println(new StringBuilder()
              .append("Call UpdatesClient:").append('\n')
              .append("urls=").append(urls).append('\n')
              .append("version=").append(version).toString());
        }
        final UpdatesClient client = UpdatesClient.newBuilder()
            .urls(urls).version(version).build();
        final UpdatesStatus status = client.getStatus();
        if (DEBUG) {
          System.out.println(status);
        }
        // in test mode, checks that the release notes link of the update message matches the edition's one
        Runnable runnable = new Runnable() {

          public void run() {
            try {
              // For a minor message like <a href="X">Release Notes</a>, i points at the R. Cutting
              // the two characters before it leaves <a href="X; j is the first quote, and the text
              // after it, X, is compared with the edition's release notes URL. A missing token or
              // a mismatch is logged, not thrown.
              if (!Strings.isNullOrEmpty(TEST_DESCRIPTION) && status.getMinorMessage().isPresent()) {
                String minorMessage = status.getMinorMessage().get();
                int i = minorMessage.indexOf("Release Notes");
                Preconditions.checkState(i > 3, "Missing 'Release Notes' token in %s", minorMessage);
                String s = minorMessage.substring(0, i - 2);
                int j = s.indexOf("\"");
                Preconditions.checkState(j > 0, "Wrong tokens (%s;%s) in %s", i, j, minorMessage);
                String releaseNotesUrl = s.substring(j + 1);
                if (!WRUIStartupPlugin.EDITION_ID.introId.releaseNotesUrl.equals(releaseNotesUrl)) {
                  throw new RuntimeException("Release Nodes Urls don't match:\n" +
                      "From update status = " + releaseNotesUrl + "\n" +
                      "From edition = " + WRUIStartupPlugin.EDITION_ID.introId.releaseNotesUrl + "\n" +
                      "(Intro type: " + WRUIStartupPlugin.EDITION_ID.introId);
                }
              }
            } catch (Exception exception) {
              Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
            }
          }
        };
        // Runs on its own thread so the check cannot hold up the popup; its errors are only
        // logged.
        new Thread(runnable).start();
        // The popup opens when a minor or a major version comes with its message, or when a test
        // description is set; otherwise the search ends without showing anything.
        if ((status.getMinorVersion().isPresent()
            && status.getMinorMessage().isPresent())
            || (status.getMajorVersion().isPresent()
                && status.getMajorMessage().isPresent())
            || !Strings.isNullOrEmpty(TEST_DESCRIPTION)) {
          clearUpdateAffordances(DURATION);
          openUpdatePopup(status);
          return;
        } else {
          return;
        }
      } else {
        Thread.sleep(2000L);
      }
    }
  }

  /**
   * The system property takes precedence; otherwise updateInfoURLs is read from plugin.properties
   * in the com.cyderex.ide.branding bundle. For example, the value "a/{EDITION},b" with edition id
   * "Pro X" gives ["a/ProX", "b"]. Entries are not trimmed, so spaces after commas stay.
   */
  private static List<String> getUrls() {
    String updateInfoURLs = System.getProperty(
        "com.cyderex.ide.ui.update.CydeRexUpgrader.updateInfoURLs");
    if (Strings.isNullOrEmpty(updateInfoURLs)) {
      URL url = Platform.getBundle("com.cyderex.ide.branding").getEntry(
          "plugin.properties");
      InputStream inStream = null;
      try {
        inStream = url.openStream();
        Properties properties = new Properties();
        properties.load(inStream);
        updateInfoURLs = (String)properties.get("updateInfoURLs");
      } catch (Exception exc) {
        Logs.logError(exc, WRUIPlugin.getDefault().getBundle());
      } finally {
        IOUtils.closeQuietly(inStream);
      }
    }
    // A read failure is logged and leaves the value empty, which produces an empty list.
    if (Strings.isNullOrEmpty(updateInfoURLs)) {
      return Collections.emptyList();
    }
    List<String> urls = Lists.newArrayList();
    String edition =
        StringUtils.replace(WRUIStartupPlugin.EDITION_ID.id,
            " ", "");
    for (String s : Splitter.on(',').split(updateInfoURLs)) {
      s = StringUtils.replace(s, "{EDITION}", edition);
      urls.add(s);
    }
    return urls;
  }

  /**
   * The system property overrides the version; otherwise ProductUtils.VERSION is used.
   */
  private String getVersion() {
    String version = System.getProperty(
        "com.cyderex.ide.ui.update.CydeRexUpgrader.version");
    if (Strings.isNullOrEmpty(version)) {
      version = ProductUtils.VERSION;
    }
    return version;
  }

  /**
   * Shell state is read on the UI thread through syncExec. Any error raised there is rethrown on
   * this worker through Throwables.propagate.
   */
  private boolean isShellVisible() {
    final boolean[] result = new boolean[1];
    final Throwable[] throwables = new Throwable[1];
    Displays.getDisplay().syncExec(new Runnable() {
      public void run() {
        try {
          result[0] = Workbenches.getActiveShell() != null
              && !Workbenches.getActiveShell().isDisposed()
              && Workbenches.getActiveShell().isVisible();
        } catch (Throwable e) {
          throwables[0] = e;
        }
      }
    });
    if (throwables[0] != null) {
      Throwables.propagate(throwables[0]);
    }
    return result[0];
  }

  private void openUpdatePopup(final UpdatesStatus status)
      throws Throwable {
    final Throwable[] throwables = new Throwable[1];
    Displays.getDisplay().syncExec(new Runnable() {
      public void run() {
        try {
          doOpenUpdatePopup(status);
        } catch (Throwable e) {
          Logs.logError(e, WRUIPlugin.getDefault().getBundle());
          throwables[0] = e;
        }
      }
    });
    if (throwables[0] != null) {
      Throwables.propagate(throwables[0]);
    }
  }

  /**
   * Any earlier popup is closed first, so popup is null and a fresh one is built with the current
   * message. An empty message is logged and nothing opens.
   */
  private void doOpenUpdatePopup(UpdatesStatus status)
      throws Throwable {
    ensureClosed();
    if (popup == null) {
      String message = computeMessage(status);
      if (Strings.isNullOrEmpty(message)) {
        Logs.logError(
            new StringBuilder().append("Missing message: ")
                .append(status).toString());
        return;
      }
      popup = new CydeRexUpgradePopup(Workbenches.getActiveShell(),
          "Updates Available", message);
    }
    if (DEBUG) {
      System.out.println("open!");
    }
    popup.open();
  }

  /**
   * Each present part becomes a bold title line followed by its message, via computeSubMessage.
   * The two breaks between parts are added only when both a minor and a major part exist. With
   * neither part present the result is empty.
   */
  private static String computeMessage(UpdatesStatus status) {
    if (!Strings.isNullOrEmpty(TEST_DESCRIPTION)) {
      return TEST_DESCRIPTION;
    }
    StringBuilder sb = new StringBuilder();
    boolean minoreMessageIsPresent = false;
    if (status.getMinorVersion().isPresent()
        && status.getMinorMessage().isPresent()) {
      minoreMessageIsPresent = true;
      String minorVersion = status.getMinorVersion().get();
      String minorMessage = status.getMinorMessage().get();
      sb.append(computeSubMessage(minorVersion, minorMessage));
    }
    if (status.getMajorVersion().isPresent()
        && status.getMajorMessage().isPresent()) {
      String majorVersion = status.getMajorVersion().get();
      String majorMessage = status.getMajorMessage().get();
      if (minoreMessageIsPresent) {
        sb.append("<br/><br/>");
      }
      sb.append(computeSubMessage(majorVersion, majorMessage));
    }
    return sb.toString();
  }

  /**
   * Version "8.0" and message "m" give "<b>CydeRex 8.0</b><br/>m".
   */
  private static Object computeSubMessage(String version, String message) {
    return "<b>CydeRex " + version + "</b>" + "<br/>" + message;
  }

  /**
   * Does nothing when sleep is zero or negative. Otherwise a thread waits sleep milliseconds and
   * then closes the popup on the UI thread.
   */
  private void clearUpdateAffordances(final long sleep)
      throws Throwable {
    if (sleep <= 0) {
      return;
    }
    final Throwable[] throwables = new Throwable[1];
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          if (DEBUG) {
            System.out.println(new StringBuilder()
                .append("sleep for ").append(sleep)
                .append(" before close").toString());
          }
          Thread.sleep(sleep);
          Displays.getDisplay().syncExec(new Runnable() {
            @Override
            public void run() {
              try {
                ensureClosed();
              } catch (Throwable e) {
                throwables[0] = e;
              }
            }
          });
        } catch (Throwable exception) {
          throwables[0] = exception;
        }
      }
    });
    thread.start();
    if (throwables[0] != null) {
      throw throwables[0];
    }
  }

  /**
   * Closing the popup and clearing the field makes doOpenUpdatePopup build a new popup next time.
   */
  private void ensureClosed() throws Throwable {
    if (DEBUG) {
      System.out.println("ensure closed!");
    }
    if (popup != null) {
      popup.close();
      popup = null;
    }
  }
}
