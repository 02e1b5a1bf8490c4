/*
 * Stacks three children in a StackLayout: an empty composite, a progress monitor part, and an
 * error row of icon and wrapping text. It brings one of them to the top at a time. Each switch
 * relayouts this part and its parent, so the space it takes can change with what it shows. The
 * progress part returns to the empty view itself when its task is done, but only if it is still on
 * top.
 */
package com.cyderex.commons.eclipse.ui.dialogs;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import com.cyderex.commons.eclipse.ui.graphics.CommonImage;

/**
 * Below a view or form part: shows the progress of a running operation (showProgressPart gives
 * its monitor) or the error it ended with; empty otherwise.
 */
public class ProgressResultPart extends Composite {

	private final StackLayout stack = new StackLayout();
	private final Composite empty;
	private final ProgressMonitorPart progressPart;
	private final Composite errorPart;
	private final Label errorImage;
	private final Label errorText;

	public ProgressResultPart(Composite parent, boolean cancelable) {
		super(parent, SWT.NONE);
		setLayout(stack);
		empty = new Composite(this, SWT.NONE);
		progressPart = new ProgressMonitorPart(this, new org.eclipse.swt.layout.GridLayout(), cancelable) {
			@Override
			public void done() {
				super.done();
				// done() can arrive after disposal or after an error was shown. These checks keep
				// it from touching a disposed widget or replacing the error with the empty view.
				if (!isDisposed() && stack.topControl == this) {
					showNothing();
				}
			}
		};
		errorPart = new Composite(this, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(errorPart);
		errorImage = new Label(errorPart, SWT.NONE);
		errorImage.setImage(CommonImage.ERROR.get());
		errorText = new Label(errorPart, SWT.WRAP);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(errorText);
		// Starts with the empty view on top.
		showNothing();
	}

	@Override
	public void setBackground(Color color) {
		super.setBackground(color);
		// Each stacked child and label gets the color too, so whichever is on top blends with the
		// surrounding view.
		for (Composite c : new Composite[] { empty, progressPart, errorPart }) {
			c.setBackground(color);
		}
		errorImage.setBackground(color);
		errorText.setBackground(color);
	}

	private void show(Composite part) {
		stack.topControl = part;
		layout(true, true);
		if (getParent() != null) {
			// The parent is laid out as well, because the preferred height changes between the
			// empty view, the bar and wrapped error text.
			getParent().layout(true, true);
		}
	}

	public void showNothing() {
		show(empty);
	}

	/** Shows the progress bar and answers its monitor (use it from the UI thread, e.g. via ModalContext). */
	public IProgressMonitor showProgressPart() {
		// The part itself is the monitor, so progress reported to it shows in the bar.
		show(progressPart);
		return progressPart;
	}

	/** Shows the error's message (with its cause's, when it has one). */
	public void showErrorMessage(Throwable exception) {
		String message;
		if (exception == null) {
			message = "An error occurred";
		} else if (exception instanceof CoreException) {
			message = ((CoreException) exception).getStatus().getMessage();
		} else {
			// For example, a RuntimeException "load failed" caused by an IOException "timeout"
			// shows "load failed: timeout". The cause's message is not added when the message
			// already contains it, and only the direct cause is looked at. With no message, the
			// simple class name is used.
			message = exception.getMessage() != null ? exception.getMessage() : exception.getClass().getSimpleName();
			if (exception.getCause() != null && exception.getCause().getMessage() != null
					&& !message.contains(exception.getCause().getMessage())) {
				message += ": " + exception.getCause().getMessage();
			}
		}
		errorText.setText(message);
		// The tooltip repeats the text so a message cut off by the layout can still be read.
		errorText.setToolTipText(message);
		show(errorPart);
	}
}
