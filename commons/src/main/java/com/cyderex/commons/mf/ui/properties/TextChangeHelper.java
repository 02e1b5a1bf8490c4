package com.cyderex.commons.mf.ui.properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Listens to a text control and reports a finished edit through {@link #textChanged(Control)}:
 * when the control loses the focus after a user change, or when Enter is pressed. Changes made
 * by the program between {@link #startNonUserChange()} and {@link #finishNonUserChange()} are
 * not reported.
 */
public abstract class TextChangeHelper implements Listener {

	private boolean nonUserChange;

	private boolean changed;

	@Override
	public void handleEvent(Event event) {
		switch (event.type) {
		case SWT.KeyDown:
			if (event.character == SWT.CR || event.character == SWT.KEYPAD_CR) {
				changed = false;
				textChanged((Control) event.widget);
			}
			break;
		case SWT.FocusOut:
			if (changed) {
				changed = false;
				textChanged((Control) event.widget);
			}
			break;
		case SWT.Modify:
			if (!nonUserChange) {
				changed = true;
			}
			break;
		default:
			break;
		}
	}

	/** Reports focus-out after a user change; call {@link #startListeningForEnter(Control)} for Enter. */
	public void startListeningTo(Control control) {
		control.addListener(SWT.FocusOut, this);
		control.addListener(SWT.Modify, this);
	}

	public void startListeningForEnter(Control control) {
		control.addListener(SWT.KeyDown, this);
	}

	public void stopListeningTo(Control control) {
		if (control != null && !control.isDisposed()) {
			control.removeListener(SWT.FocusOut, this);
			control.removeListener(SWT.Modify, this);
			control.removeListener(SWT.KeyDown, this);
		}
	}

	public void startNonUserChange() {
		if (nonUserChange) {
			throw new IllegalStateException("Already started a non-user change");
		}
		nonUserChange = true;
	}

	public void finishNonUserChange() {
		if (!nonUserChange) {
			throw new IllegalStateException("No non-user change to finish");
		}
		nonUserChange = false;
	}

	public boolean isNonUserChange() {
		return nonUserChange;
	}

	/** The user finished editing the text of control. */
	public abstract void textChanged(Control control);
}
