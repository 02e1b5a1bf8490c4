/*
 * Shows an error dialog in the active shell for error message exceptions flagged as notifications
 * and ignores all others.
 */
package com.cyderex.ide.debug.ui.adapters;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.dialogs.ErrorDialogBuilder;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.ide.debug.core.IWebDebugErrorListener;
import com.cyderex.ide.debug.core.model.ErrorMessageException;

import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows an error dialog for the error messages flagged as notifications.
 */
final class WebDebugUIErrorListener
implements
	IWebDebugErrorListener {

	/**
	 * @see com.cyderex.ide.debug.core.IWebDebugErrorListener#errorMessgeExceptionOccurred(com.cyderex.ide.debug.core.model.ErrorMessageException)
	 */
	public void errorMessgeExceptionOccurred(final ErrorMessageException e) {
		// A null exception or one not flagged as a notification is dropped without a dialog.
		if (e == null || !e.isNotification) {
			return;
		}
		// The dialog is opened asynchronously on the UI thread; failures there, including a
		// missing active shell, are only logged.
		Displays.getDisplay().asyncExec(new Runnable() {

			public void run() {
				try {
					Shell shell = Workbenches.getActiveShell();
					Preconditions.checkNotNull(shell);
					ErrorDialogBuilder builder = new ErrorDialogBuilder()
						.shell(shell).title("Error").message(e.getMessage());
					ErrorDialog dialog = builder.build();
					dialog.open();
				} catch (Throwable exception) {
					Logs.logError(exception, null, null);
				}
			}
		});
	}
}
