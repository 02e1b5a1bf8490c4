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
 * A text showing a value that a button edits (through the performer, typically in a dialog) and
 * that the applier writes to the configuration. With editable text, typing makes a new value
 * from the text too.
 */
public class ExternalEditorLaunchBinding<T> extends WidgetLaunchBinding<T> {

	/** A value edited outside the text. */
	public interface IValue {
		/** The text shown for it. */
		String asText();
	}

	public interface IPerformer {
		/** The value the configuration holds. */
		IValue getValue(ILaunchAttributeProvider attr, ILaunchConfiguration conf) throws CoreException;

		/** The value typed as text. */
		IValue createValue(String text);

		/** Lets the user edit the value; answers the new one (or the current one if unchanged). */
		IValue perform(IValue currentValue, ILaunchConfigurationTab2 tab);
	}

	public interface IApplier {
		/** Writes the value; defaultValue tells a default being applied from one the user chose. */
		void apply(ILaunchConfigurationWorkingCopy conf, ILaunchAttributeProvider attr, IValue value, boolean defaultValue)
				throws CoreException;
	}

	private final Text text;
	private final boolean supportEditableText;
	private final Button button;
	private IPerformer performer;
	private IApplier applier;
	private IValue value;
	private boolean settingText;

	public ExternalEditorLaunchBinding(WidgetLaunchBinder binder, Label label, Text text, boolean supportEditableText,
			Button button, ILaunchAttributeProvider attribute) {
		super(binder, label, attribute);
		this.text = text;
		this.supportEditableText = supportEditableText;
		this.button = button;
		text.setEditable(supportEditableText);
	}

	public ExternalEditorLaunchBinding<T> perfomer(IPerformer performer) {
		this.performer = performer;
		return this;
	}

	public ExternalEditorLaunchBinding<T> applier(IApplier applier) {
		this.applier = applier;
		return this;
	}

	public IValue getValue() {
		return value;
	}

	@Override
	protected Control getMainControl() {
		return text;
	}

	@Override
	protected Control[] getControls() {
		return new Control[] { text, button };
	}

	@Override
	protected void hookWidgets() {
		button.addListener(SWT.Selection, e -> {
			if (performer == null) {
				return;
			}
			IValue current = value != null ? value : performer.createValue(text.getText());
			ILaunchConfigurationTab2 tab = getBinder() != null ? getBinder().getTab() : null;
			IValue newValue = performer.perform(current, tab);
			if (newValue != null && !newValue.equals(current)) {
				setValue(newValue);
				changed();
			}
		});
		if (supportEditableText) {
			text.addModifyListener(e -> {
				if (!settingText && !isUpdating() && performer != null) {
					value = performer.createValue(text.getText());
					changed();
				}
			});
		}
	}

	private void setValue(IValue newValue) {
		value = newValue;
		String shown = newValue != null && newValue.asText() != null ? newValue.asText() : "";
		if (!text.getText().equals(shown)) {
			settingText = true;
			try {
				text.setText(shown);
			} finally {
				settingText = false;
			}
		}
	}

	@Override
	protected void select(ILaunchAttributeProvider attr, ILaunchConfiguration conf) throws CoreException {
		if (performer != null) {
			setValue(performer.getValue(attr, conf));
		}
	}

	@Override
	protected void apply(ILaunchAttributeProvider attr, ILaunchConfigurationWorkingCopy conf) throws CoreException {
		if (applier != null && value != null) {
			applier.apply(conf, attr, value, false);
		}
	}

	@Override
	protected void applyDefault(ILaunchAttributeProvider staticAttribute, ILaunchAttributeProvider attr, String defaultValue,
			ILaunchConfigurationWorkingCopy conf) throws CoreException {
		if (applier != null && performer != null && staticAttribute.equals(getAttribute())) {
			applier.apply(conf, attr, performer.createValue(defaultValue), true);
		} else {
			super.applyDefault(staticAttribute, attr, defaultValue, conf);
		}
	}

	@Override
	public String getValueAsString() {
		return text.isDisposed() ? "" : text.getText();
	}
}
