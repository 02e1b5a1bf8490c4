/*
 * Subclasses attach this listener to Text or CCombo2 controls through startListening and are told
 * when the value differs from the one seen when focus was gained. FocusIn records that value.
 * FocusOut, the Enter key and Selection compare the current value with it, call valueChanged and
 * store the new value. A combo that carries a ComboHelper under the "COMBO_HELPER" data key is
 * read through that helper.
 */
package com.cyderex.ide.ui.dbsync.viewers;

import com.cyderex.commons.mf.ui.swt.CCombo2;

import org.apache.commons.lang.ObjectUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * <p>
 * This abstract class detects if a Text or a CCombo2 has been modified.
 * </p>
 * 
 */
public abstract class ValueChangeHelper implements Listener {
	/**
	 * One field shared by every control registered with this instance. It is updated after each
	 * reported change so that a repeated Enter does not report the same value again.
	 */
	private String oldValue;

	public void handleEvent(final Event event) {
		switch (event.type) {
		case SWT.FocusOut:
			_textChanged((Control) event.widget);
			break;
		case SWT.FocusIn:
			if (event.widget instanceof Text) {
				this.oldValue = ((Text) event.widget).getText();
			} else
				if (event.widget instanceof CCombo2) {
					CCombo2 combo = (CCombo2) event.widget;
					ComboHelper comboHelper = (ComboHelper) combo.getData("COMBO_HELPER"); //$NON-NLS-1$
					if (comboHelper != null) {
						this.oldValue = comboHelper.getText();
					} else {
						this.oldValue = ((CCombo2) event.widget).getText();
					}
				}
			break;
		case SWT.KeyDown:
			// Only Enter triggers a check here; other keystrokes wait until focus leaves the
			// control.
			if (event.character == SWT.CR) {
				_textChanged((Control) event.widget);
			}
			break;
		case SWT.Selection:
			_textChanged((Control) event.widget);
			break;
		}
	}

	private void _textChanged(final Control control) {
		String newValue = ""; //$NON-NLS-1$

		if (control instanceof Text) {
			newValue = ((Text) control).getText();
		} else if (control instanceof CCombo2) {
			CCombo2 combo = (CCombo2) control;
			ComboHelper comboHelper = (ComboHelper) combo.getData("COMBO_HELPER"); //$NON-NLS-1$
			if (comboHelper != null) {
				newValue = comboHelper.getText();
			} else {
				newValue = ((CCombo2) control).getText();
			}
		} else {
			// Other control types return without touching oldValue.
			return;
		}
		// Example: oldValue "a", the user types "b" and presses Enter, so valueChanged("b") runs
		// and oldValue becomes "b". The following FocusOut finds the values equal and reports
		// nothing. Without a prior FocusIn, oldValue is null and even "" counts as a change.
		if (!ObjectUtils.equals(newValue, this.oldValue)) {
			valueChanged(newValue);
			this.oldValue = newValue;
		}
	}

	public void startListening(final ComboHelper comboHelper) {
		startListening(comboHelper.getCombo());
	}

	public void startListening(final Control control) {
		control.addListener(SWT.FocusIn, this);
		control.addListener(SWT.KeyDown, this);
		control.addListener(SWT.FocusOut, this);
		control.addListener(SWT.Selection, this);
	}

	public abstract void valueChanged(final String value);
}
