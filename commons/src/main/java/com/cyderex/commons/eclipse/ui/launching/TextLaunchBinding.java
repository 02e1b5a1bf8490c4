/*
 * Binds one text field to a string attribute. select copies the configuration's value into the
 * field, apply writes the field's text back, and each edit calls changed() so the binder can tell
 * the tab. An unset attribute shows as an empty field.
 */
package com.cyderex.commons.eclipse.ui.launching;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;

/** A text field bound to a text attribute. */
public class TextLaunchBinding<T> extends WidgetLaunchBinding<T> {

	private final Text text;

	public TextLaunchBinding(WidgetLaunchBinder binder, Label label, Text text, ILaunchAttributeProvider attribute) {
		super(binder, label, attribute);
		this.text = text;
	}

	public Text getText() {
		return text;
	}

	@Override
	protected Control getMainControl() {
		return text;
	}

	@Override
	protected Control[] getControls() {
		return new Control[] { text };
	}

	@Override
	protected void hookWidgets() {
		text.addModifyListener(e -> changed());
	}

	@Override
	protected void select(ILaunchAttributeProvider attr, ILaunchConfiguration conf) throws CoreException {
		String value = conf.getAttribute(attr.getKey(), "");
		// Skipping setText when the text already matches avoids a needless modify event.
		if (!value.equals(text.getText())) {
			text.setText(value);
		}
	}

	@Override
	protected void apply(ILaunchAttributeProvider attr, ILaunchConfigurationWorkingCopy conf) {
		conf.setAttribute(attr.getKey(), text.getText());
	}

	@Override
	public String getValueAsString() {
		// A disposed field can't be read, so "" stands for its value.
		return text.isDisposed() ? "" : text.getText();
	}
}
