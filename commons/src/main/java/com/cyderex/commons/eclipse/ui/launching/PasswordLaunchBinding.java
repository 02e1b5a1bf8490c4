/*
 * Binds a masked text field to a string attribute and, optionally, a check box to a second flag
 * attribute resolved through the same context. Both widgets report edits through changed(). select
 * reads both values from a configuration, and apply writes both back; the flag is touched only
 * when it resolves and the button exists. isBooleanAttribute makes the base class store the flag's
 * defaults as booleans rather than strings.
 */
package com.cyderex.commons.eclipse.ui.launching;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;

/**
 * A masked text field bound to a password attribute, with a check box bound to the flag
 * attribute that asks for the password to be stored encrypted (when there is one).
 */
public class PasswordLaunchBinding<T> extends WidgetLaunchBinding<T> {

	private final Text text;
	private final Button encryptButton;
	private final ILaunchAttributeProvider encryptAttribute;

	public PasswordLaunchBinding(WidgetLaunchBinder binder, Label label, Text text, Button encryptButton,
			ILaunchAttributeProvider attribute, ILaunchAttributeProvider encryptAttribute) {
		super(binder, label, attribute);
		this.text = text;
		this.encryptButton = encryptButton;
		this.encryptAttribute = encryptAttribute;
		// Masking is set in the constructor, so the field shows asterisks from the start, before
		// bind hooks any listener.
		text.setEchoChar('*');
		// With no flag attribute the check box has nothing to save, so it is hidden, though
		// getControls still returns it.
		if (encryptAttribute == null && encryptButton != null) {
			encryptButton.setVisible(false);
		}
	}

	public ILaunchAttributeProvider getEncryptAttribute() {
		return encryptAttribute;
	}

	@Override
	protected Control getMainControl() {
		return text;
	}

	@Override
	protected Control[] getControls() {
		// encryptButton may be null; setEnabled in the base class skips null controls.
		return new Control[] { text, encryptButton };
	}

	@Override
	protected void hookWidgets() {
		text.addModifyListener(e -> changed());
		if (encryptButton != null) {
			encryptButton.addListener(SWT.Selection, e -> changed());
		}
	}

	@Override
	protected boolean isBooleanAttribute(ILaunchAttributeProvider staticAttribute) {
		// Only the flag counts as boolean, so a default "true" for it is stored as Boolean.TRUE
		// while the password's default stays text.
		return encryptAttribute != null && encryptAttribute.equals(staticAttribute);
	}

	@Override
	protected void select(ILaunchAttributeProvider attr, ILaunchConfiguration conf) throws CoreException {
		String value = conf.getAttribute(attr.getKey(), "");
		// Comparing first skips a needless setText and the modify event it fires.
		if (!value.equals(text.getText())) {
			text.setText(value);
		}
		// The flag is resolved separately from the password attribute; an unset flag reads as
		// false.
		ILaunchAttributeProvider encrypt = resolve(encryptAttribute);
		if (encrypt != null && encryptButton != null) {
			encryptButton.setSelection(conf.getAttribute(encrypt.getKey(), false));
		}
	}

	@Override
	protected void apply(ILaunchAttributeProvider attr, ILaunchConfigurationWorkingCopy conf) {
		conf.setAttribute(attr.getKey(), text.getText());
		ILaunchAttributeProvider encrypt = resolve(encryptAttribute);
		if (encrypt != null && encryptButton != null) {
			conf.setAttribute(encrypt.getKey(), encryptButton.getSelection());
		}
	}

	@Override
	public String getValueAsString() {
		return text.isDisposed() ? "" : text.getText();
	}
}
