/*
 * Runs an operation forked in a runnable context, either a given one or a new
 * ProgressMonitorDialog, and turns the outcome into an OperationResult. Cancellation becomes a
 * canceled result. A failure is unwrapped from InvocationTargetException, optionally shown in an
 * error dialog on the display thread, and returned as failed. The builder methods choose the
 * context and whether errors are shown before run is called.
 */
package com.cyderex.commons.eclipse.ui.operations;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.dialogs.ErrorDialogBuilder;
import com.cyderex.commons.eclipse.ui.widgets.Displays;

/**
 * Runs operations in a progress dialog or another runnable context (a wizard container), forked.
 * A failure is shown in an error dialog (the operation's error message and the exception)
 * unless suppressed, and reported in the result.
 */
public final class OperationRunner {

	private final Shell shell;
	private final IRunnableContext context;
	private boolean showErrorDialog = true;

	private OperationRunner(Shell shell, IRunnableContext context) {
		this.shell = shell;
		this.context = context;
	}

	public static OperationRunner withDialog(Shell shell) {
		return new OperationRunner(shell, null);
	}

	public static OperationRunner withContext(IRunnableContext context) {
		return new OperationRunner(null, context);
	}

	public OperationRunner suppressErrorDialog() {
		this.showErrorDialog = false;
		return this;
	}

	public static <T> OperationResult<T> runWithDialog(IOperationWithProgress<T> operation, Shell shell) {
		return withDialog(shell).run(operation);
	}

	public static <T> OperationResult<T> runWithContext(IOperationWithProgress<T> operation, IRunnableContext context) {
		return withContext(context).run(operation);
	}

	public <T> OperationResult<T> run(IOperationWithProgress<T> operation) {
		// The dialog's parent is the given shell, else the active shell; with a context no dialog
		// is made, so it stays null and an error dialog later falls back to the active shell.
		Shell parent = shell != null ? shell : context == null ? Workbenches.getActiveShell() : null;
		IRunnableContext runContext = context != null ? context : new ProgressMonitorDialog(parent);
		try {
			// The first argument forks the operation, the cancel flag comes from the operation,
			// and the result is read only after run returns normally.
			runContext.run(true, operation.isCancelable(), operation);
			return OperationResult.ok(operation.get());
		} catch (InterruptedException e) {
			return OperationResult.canceled();
		} catch (InvocationTargetException e) {
			// An InvocationTargetException without a cause is reported itself.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			if (showErrorDialog) {
				showError(parent, operation.getErrorMessage(), cause);
			}
			return OperationResult.failed(cause);
		}
	}

	private static void showError(final Shell shell, final String message, final Throwable exception) {
		Runnable show = new Runnable() {
			public void run() {
				// The shell may have been disposed while the operation ran, in which case the
				// active shell is used. With no message, a CoreException's own message is shown.
				new ErrorDialogBuilder().shell(shell != null && !shell.isDisposed() ? shell : Workbenches.getActiveShell())
						.title("Error").message(message != null ? message : exception instanceof CoreException
								? exception.getMessage() : "An error occurred")
						.exception(exception).build().open();
			}
		};
		Display display = Displays.getDisplay();
		// On the display thread the dialog opens directly; from another thread syncExec runs it
		// there and waits for it to return.
		if (Display.getCurrent() == display) {
			show.run();
		} else {
			display.syncExec(show);
		}
	}
}
