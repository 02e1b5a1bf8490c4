package com.cyderex.commons.mf.ui.dialogs;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * An error dialog whose details show the stack trace of an exception, one line per row.
 */
public class ExceptionDialog extends ErrorDialog {

	private static final String PLUGIN_ID = "com.cyderex.commons.mf.ui";

	public ExceptionDialog(Shell parentShell, String title, String message, IStatus status) {
		super(parentShell, title, message, status, IStatus.OK | IStatus.INFO | IStatus.WARNING | IStatus.ERROR);
	}

	/** A status holding message with one child per line of details. */
	public static MultiStatus createStatus(int severity, String message, String details, Throwable exc) {
		MultiStatus status = new MultiStatus(PLUGIN_ID, 0, message == null ? "" : message, exc);
		if (details != null) {
			for (String line : details.split("\r?\n")) {
				if (!line.trim().isEmpty()) {
					status.add(new Status(severity, PLUGIN_ID, line.replace("\t", "    ")));
				}
			}
		}
		if (status.getChildren().length == 0) {
			return new MultiStatus(PLUGIN_ID, 0, new IStatus[] { new Status(severity, PLUGIN_ID, message == null ? "" : message) },
					message == null ? "" : message, exc);
		}
		return status;
	}

	public static String getStackTrace(Throwable exc) {
		if (exc == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		exc.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** Shows exc (may be null); returns the dialog's return code. */
	public static int openException(Shell shell, String title, String message, Throwable exc) {
		return openException(shell, title, message, exc, false, IStatus.ERROR);
	}

	/** log: the exception is also written to the error log. */
	public static int openException(Shell shell, String title, String message, Throwable exc, boolean log) {
		return openException(shell, title, message, exc, log, IStatus.ERROR);
	}

	public static int openException(Shell shell, String title, String message, Throwable exc, boolean log, int severity) {
		if (log && exc != null) {
			Logs.logError(exc, message, MFUIPlugin.getDefault().getBundle());
		}
		String details = exc == null ? null : getStackTrace(exc);
		return open(shell, title, message, createStatus(severity, exc != null && exc.getMessage() != null ? exc.getMessage() : message, details, null));
	}

	/** For an error known only as texts (e.g. reported by an external process). */
	public static int openException(Shell shell, String title, String message, String exceptionMessage, String stackTrace) {
		return open(shell, title, message, createStatus(IStatus.ERROR, exceptionMessage, stackTrace, null));
	}

	/** As the texts form; log: the error is also written to the error log, with the stack trace given. */
	public static int openException(Shell shell, String title, String message, String exceptionMessage, String stackTrace,
			boolean log) {
		if (log) {
			Logs.logError(createFakeException(message, stackTrace), message, MFUIPlugin.getDefault().getBundle());
		}
		return openException(shell, title, message, exceptionMessage, stackTrace);
	}

	public static int openException(Shell shell, String title, String message, String exceptionMessage, Throwable cause,
			boolean log) {
		if (log && cause != null) {
			Logs.logError(cause, message, MFUIPlugin.getDefault().getBundle());
		}
		String msg = exceptionMessage == null || exceptionMessage.isEmpty()
				? (cause != null && cause.getMessage() != null ? cause.getMessage() : message) : exceptionMessage;
		return open(shell, title, message, createStatus(IStatus.ERROR, msg, getStackTrace(cause), null));
	}

	private static int open(Shell shell, String title, String message, IStatus status) {
		return new ExceptionDialog(shell, title, message, status).open();
	}

	/** An exception that prints stackTrace (a trace reported as text) as its own stack trace. */
	public static RuntimeException createFakeException(String message, final String stackTrace) {
		return new RuntimeException(message) {
			private static final long serialVersionUID = 1L;

			@Override
			public void printStackTrace(PrintWriter s) {
				s.println(getMessage());
				s.println(stackTrace);
			}

			@Override
			public void printStackTrace(java.io.PrintStream s) {
				s.println(getMessage());
				s.println(stackTrace);
			}

			@Override
			public String toString() {
				return getMessage() + "\n" + stackTrace;
			}
		};
	}
}
