/*
 * Builds a one-row strip holding a Login link, a welcome label, an Edit Account link and a Logout
 * link, with vertical separators between the last three. createControl creates the widgets with
 * empty text and wires the link handlers. updateControl then shows either the Login link alone or
 * the other widgets, depending on whether StoreCore has a store user id. Edit Account builds a
 * profile URL from the username, the current time and the token, and opens it in an external
 * browser or an in-app browser dialog, as StoreUI.CALL_EXTERNAL_BROWSER selects.
 */
package com.cyderex.ide.store.ui.editors;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.ui.browsers.BrowserDialogBuilder;
import com.cyderex.commons.eclipse.ui.widgets.Controls;
import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.ui.StoreUI;

import java.net.URL;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;

final class UserPart {
  private FormToolkit toolkit;
  private Composite content;
  private Hyperlink loginLink;
  private Label welcomeLabel;
  private Hyperlink editAccountLink;
  private Hyperlink logoutLink;
  /**
   * Collects the separators as they are created so updateControl can show or hide them all
   * together.
   */
  private List<Label> separators = Lists.newArrayList();

  UserPart(FormToolkit toolkit) {
    this.toolkit = toolkit;
  }

  Control createControl(Composite parent) {
    content = toolkit.createComposite(parent);
    // Six columns match the six controls created below (login, welcome, separator, edit,
    // separator, logout), so they stay on one row.
    GridLayoutFactory.fillDefaults().numColumns(6).applyTo(content);

    // The link text stays empty until updateControl sets it.
    loginLink = toolkit.createHyperlink(content, "", SWT.NONE);
    loginLink.setUnderlined(true);
    GridDataFactory.fillDefaults()
      .grab(false, false)
      .align(SWT.FILL, SWT.CENTER)
      .applyTo(loginLink);

    welcomeLabel = toolkit.createLabel(content, "", SWT.NONE);
    GridDataFactory.fillDefaults()
      .grab(false, false)
      .align(SWT.FILL, SWT.CENTER)
      .applyTo(welcomeLabel);

    addSeparator(content);

    editAccountLink = toolkit.createHyperlink(content, "", SWT.NONE);
    editAccountLink.setUnderlined(true);
    GridDataFactory.fillDefaults()
      .grab(false, false)
      .align(SWT.FILL, SWT.CENTER)
      .applyTo(editAccountLink);

    addSeparator(content);

    logoutLink = toolkit.createHyperlink(content, "", SWT.NONE);
    logoutLink.setUnderlined(true);
    GridDataFactory.fillDefaults()
      .grab(false, false)
      .align(SWT.FILL, SWT.CENTER)
      .applyTo(logoutLink);

    editAccountLink.addHyperlinkListener(new HyperlinkAdapter() {
      @Override
      public void linkActivated(HyperlinkEvent e) {
        String user = StoreCore.getDefault().getStoreUsername();
        String token = StoreCore.getDefault().getStoreToken();
        // The time of the click is passed, together with the username and token, into the profile
        // URL.
        long timestamp = System.currentTimeMillis();
        String url = StoreUI.getDefault().getProfilePageUrl(user, timestamp, token);
        if (StoreUI.CALL_EXTERNAL_BROWSER) {
          try {
            // Any failure here, including a malformed URL, is rethrown unchecked through
            // Throwables.propagate.
            PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL(url));
          } catch (Exception e1) {
            Throwables.propagate(e1);
          }
        } else {
          // Without an external browser, the URL opens in a 1024 by 738 browser dialog parented to
          // the link's shell.
          new BrowserDialogBuilder().shell(editAccountLink.getShell()).title("CydeRex - Profile")
              .size(new Point(1024, 738)).url(url).build().open();
        }
      }
    });
    loginLink.addHyperlinkListener(new HyperlinkAdapter() {
      @Override
      public void linkActivated(HyperlinkEvent e) {
        StoreUI.getDefault().checkProfile(loginLink.getShell());
      }
    });
    logoutLink.addHyperlinkListener(new HyperlinkAdapter() {
      @Override
      public void linkActivated(HyperlinkEvent e) {
        // Saves empty strings as the stored credentials. The strip is not redrawn here and changes
        // only on a later updateControl call.
        StoreCore.getDefault().saveCredentials("", "");
      }
    });

    return content;
  }

  /**
   * Each separator starts hidden and is sized to the text height of "X", so it matches one line of
   * link text. It is also recorded for updateControl.
   */
  private void addSeparator(Composite parent) {
    Label separator = toolkit.createLabel(content, "", SWT.SEPARATOR | SWT.VERTICAL);
    separator.setVisible(false);
    GridDataFactory.fillDefaults()
      .grab(false, false)
      .align(SWT.FILL, SWT.CENTER)
      .hint(SWT.DEFAULT, Controls.textExtent("X", separator).y)
      .applyTo(separator);
    separators.add(separator);
  }
  
  /**
   * Returns true both before createControl has run and after disposal, so updateControl does
   * nothing in either case.
   */
  private boolean isDisposed() {
    return content == null || content.isDisposed();
  }

  void updateControl() {
    if (isDisposed()) {
      return;
    }
    // A null or empty user id counts as logged out, and only the Login link is shown.
    if (Strings.isNullOrEmpty(StoreCore.getDefault().getStoreUserId())) {
      loginLink.setText("Login");
      loginLink.setVisible(true);
      welcomeLabel.setText("");
      welcomeLabel.setVisible(false);
      editAccountLink.setText("");
      editAccountLink.setVisible(false);
      logoutLink.setText("");
      logoutLink.setVisible(false);
      for (Label separator : separators) {
        separator.setVisible(false);
      }
    } else {
      loginLink.setText("");
      loginLink.setVisible(false);
      // A null or empty display name falls back to the user id. For example, display name "" and
      // id "u1" give "Welcome u1".
      String displayName = Strings.emptyToNull(StoreCore.getDefault().getStoreDisplayName());
      if (displayName == null) {
        displayName = StoreCore.getDefault().getStoreUserId();
      }
      welcomeLabel.setText(String.format("Welcome %s", displayName));
      welcomeLabel.setVisible(true);
      editAccountLink.setText("Edit Account");
      editAccountLink.setVisible(true);
      logoutLink.setText("Logout");
      logoutLink.setVisible(true);
      for (Label separator : separators) {
        separator.setVisible(true);
      }
    }
    // The text changes alter the widths of the controls, so the parent and all its descendants are
    // laid out again.
    content.getParent().layout(true, true);
  }

}
