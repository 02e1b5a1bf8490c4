/*
 * Dialog asking the user to finish their store profile: a link opens the portal profile page in a
 * browser, and pressing OK re-runs the current authentication check. The check's progress shows in
 * a progress monitor part inside the dialog. A failed check keeps the dialog open and shows the
 * failure's message, so OK closes the dialog only once the check succeeds.
 */
package com.cyderex.ide.store.ui.dialogs;

import com.google.common.base.Throwables;
import com.cyderex.commons.eclipse.ui.browsers.BrowserDialogBuilder;
import com.cyderex.commons.eclipse.ui.dialogs.CommonTitleAreaDialog;
import com.cyderex.commons.eclipse.ui.dialogs.DialogConfiguration;
import com.cyderex.commons.eclipse.ui.operations.IOperationWithProgress;
import com.cyderex.commons.eclipse.ui.widgets.HyperlinkBuilder;
import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.model.IAuthorization;
import com.cyderex.ide.store.ui.StoreUI;
import com.cyderex.ide.store.ui.operations.StoreOperations;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

public final class CompleteProfileDialog extends CommonTitleAreaDialog {

	private ProgressMonitorPart progressPart;

	public CompleteProfileDialog(Shell shell) {
		super(shell, new DialogConfiguration.Builder().dialogTitle(
				"Studio Add-ons").areaTitle("Profile Required")
				.areaMessage("To join please complete your profile")
				.okCancelButtons().build());
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		Composite mainArea = (Composite) super.createDialogArea(parent);
		Composite content = new Composite(mainArea, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(content);
		GridLayoutFactory.fillDefaults().margins(8, 8).applyTo(content);
		Hyperlink link = new HyperlinkBuilder().text(
				"Click here to complete your profile").build(content);
		GridDataFactory.swtDefaults().grab(false, false).applyTo(link);
		link.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(final HyperlinkEvent e) {
				// The page URL is signed with the store token and the current time in
				// milliseconds, both read when the link is clicked.
				String user = StoreCore.getDefault().getStoreUsername();
				String token = StoreCore.getDefault().getStoreToken();
				long timestamp = System.currentTimeMillis();
				final String url = StoreUI.getDefault().getProfilePageUrl(user,
						timestamp, token);
				// With the flag set, the external browser is used and any failure, including a
				// malformed URL, is rethrown unchecked. Otherwise an in-application browser dialog
				// of 1024 by 738 pixels opens.
				if (StoreUI.CALL_EXTERNAL_BROWSER) {
					try {
						PlatformUI
								.getWorkbench().getBrowserSupport()
								.getExternalBrowser().openURL(
										new URL(url));
					} catch (Exception e1) {
						Throwables.propagate(e1);
					}
					return;
				}
				new BrowserDialogBuilder().shell(parent.getShell()).title(
						"Studio - Profile").size(new Point(1024, 738)).url(
						url).build().open();
			}
		});
		Label okLabel = new Label(content, SWT.NONE);
		okLabel.setText("Press Ok when done.");
		GridDataFactory.swtDefaults().grab(false, false).applyTo(okLabel);
		// Receives progress from the authentication check run on OK.
		progressPart = new ProgressMonitorPart(content, new GridLayout(),
				SWT.DEFAULT);
		GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(
				progressPart);
		return mainArea;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			IOperationWithProgress<IAuthorization> op = StoreOperations
					.newCheckCurrentAuthenticationOperation();
			try {
				// Forked with the dialog's progress part, so the check runs off the UI thread
				// while the dialog shows progress. If interrupted, the dialog stays open with no
				// message; if the operation threw, its cause's message becomes the dialog error.
				// Only on success does default handling close the dialog with OK, while Cancel
				// goes straight to it.
				ModalContext.run(op, true, progressPart, getShell()
						.getDisplay());
			} catch (final InterruptedException e) {
				return;
			} catch (final InvocationTargetException e) {
				setErrorMessage(e.getCause().getMessage());
				return;
			}
		}
		super.buttonPressed(buttonId);
	}

}
