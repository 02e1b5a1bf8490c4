/*
 * Binds an SWT check box to a boolean launch attribute. select reads the flag, taking an unset
 * attribute as false, and apply writes the box's state back. Each selection event calls changed.
 * It has no label, and the button is its only control.
 */
package com.cyderex.commons.eclipse.ui.launching;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;

/** A check box bound to a flag attribute (unset counts as false). */
public class CheckboxButtonLaunchBinding<T> extends WidgetLaunchBinding<T> {

	private final Button button;

	public CheckboxButtonLaunchBinding(WidgetLaunchBinder binder, Button button, ILaunchAttributeProvider attribute) {
		super(binder, null, attribute);
		this.button = button;
	}

	@Override
	protected Control getMainControl() {
		return button;
	}

	@Override
	protected Control[] getControls() {
		return new Control[] { button };
	}

	@Override
	protected void hookWidgets() {
		button.addListener(SWT.Selection, e -> changed());
	}

	/**
	 * Answers true only for this binding's own static attribute, marking it as the one boolean
	 * attribute.
	 */
	@Override
	protected boolean isBooleanAttribute(ILaunchAttributeProvider staticAttribute) {
		return staticAttribute.equals(getAttribute());
	}

	@Override
	protected void select(ILaunchAttributeProvider attr, ILaunchConfiguration conf) throws CoreException {
		// The false default makes a missing attribute show as an unchecked box.
		button.setSelection(conf.getAttribute(attr.getKey(), false));
	}

	@Override
	protected void apply(ILaunchAttributeProvider attr, ILaunchConfigurationWorkingCopy conf) {
		conf.setAttribute(attr.getKey(), button.getSelection());
	}

	@Override
	public String getValueAsString() {
		// A disposed box reads as "false", the same as an unset attribute.
		return button.isDisposed() ? "false" : String.valueOf(button.getSelection());
	}
}
