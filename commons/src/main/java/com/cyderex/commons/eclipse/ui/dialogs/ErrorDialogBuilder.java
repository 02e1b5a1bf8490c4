/*
 * Gathers a shell, title, message and exception, and build() turns them into a JFace ErrorDialog
 * whose status comes from buildStatus(). The message argument heads the dialog. The status text
 * and its children, one per cause in the exception's cause chain, fill the details.
 */
package com.cyderex.commons.eclipse.ui.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Shell;

import com.cyderex.commons.eclipse.ui.CommonUIPlugin;
import com.cyderex.commons.eclipse.ui.Workbenches;

/**
 * Builds an error dialog showing a message and, in its details, the exception with its causes
 * (a CoreException shows its own status).
 */
public class ErrorDialogBuilder {

	private Shell shell;
	/**
	 * Also the last fallback for the status text when there is neither an exception nor a message.
	 */
	private String title = "Error";
	private String message;
	private Throwable exception;

	public ErrorDialogBuilder shell(Shell shell) {
		this.shell = shell;
		return this;
	}

	public ErrorDialogBuilder title(String title) {
		this.title = title;
		return this;
	}

	public ErrorDialogBuilder message(String message) {
		this.message = message;
		return this;
	}

	public ErrorDialogBuilder exception(Throwable exception) {
		this.exception = exception;
		return this;
	}

	/** The status the dialog shows. */
	public IStatus buildStatus() {
		if (exception instanceof CoreException) {
			return ((CoreException) exception).getStatus();
		}
		// The exception's message wins, then its class name, then the message, then the title;
		// e.g. a NullPointerException without a message gives "java.lang.NullPointerException".
		String text = exception != null && exception.getMessage() != null ? exception.getMessage()
				: exception != null ? exception.getClass().getName() : message != null ? message : title;
		if (exception == null) {
			return new Status(IStatus.ERROR, CommonUIPlugin.PLUGIN_ID, text);
		}
		List<IStatus> causes = new ArrayList<IStatus>();
		// Stops at a null cause or a throwable that is its own cause. Each cause adds one child
		// line "class: message"; e.g. an IOException "disk full" caused by an EOFException with no
		// message gives a MultiStatus "disk full" with the child "java.io.EOFException".
		for (Throwable t = exception.getCause(); t != null && t != t.getCause(); t = t.getCause()) {
			causes.add(new Status(IStatus.ERROR, CommonUIPlugin.PLUGIN_ID, t.getClass().getName()
					+ (t.getMessage() != null ? ": " + t.getMessage() : "")));
		}
		if (causes.isEmpty()) {
			// With no causes, a single status carrying the exception itself is enough.
			return new Status(IStatus.ERROR, CommonUIPlugin.PLUGIN_ID, text, exception);
		}
		return new MultiStatus(CommonUIPlugin.PLUGIN_ID, IStatus.ERROR, causes.toArray(new IStatus[0]), text, exception);
	}

	public ErrorDialog build() {
		Shell parent = shell != null ? shell : Workbenches.getActiveShell();
		// The mask holds all four severities, so the dialog shows the status whatever its
		// severity.
		return new ErrorDialog(parent, title, message != null ? message : "An error occurred", buildStatus(),
				IStatus.OK | IStatus.INFO | IStatus.WARNING | IStatus.ERROR);
	}
}
