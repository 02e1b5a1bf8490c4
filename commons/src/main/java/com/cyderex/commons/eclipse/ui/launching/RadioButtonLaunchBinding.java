/*
 * Binds a group of radio buttons to one string attribute, pairing button i with entry i of the
 * list from the values supplier. select finds the stored string's index in that list and selects
 * only that button. getValueAsString and apply go the other way and give the value of the first
 * selected button. Without a supplier the list is empty, so no button is selected and "" is
 * written.
 */
package com.cyderex.commons.eclipse.ui.launching;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.google.common.base.Supplier;

/** Radio buttons bound to a text attribute: button i stands for value i. */
public class RadioButtonLaunchBinding<T> extends WidgetLaunchBinding<T> {

	private final Button[] buttons;
	private Supplier<? extends List<String>> valuesSupplier;

	public RadioButtonLaunchBinding(WidgetLaunchBinder binder, Label label, Button[] buttons, ILaunchAttributeProvider attribute) {
		super(binder, label, attribute);
		// Cloned so later changes to the caller's array don't alter which buttons the binding
		// drives.
		this.buttons = buttons.clone();
	}

	public RadioButtonLaunchBinding<T> valuesSupplier(Supplier<? extends List<String>> valuesSupplier) {
		this.valuesSupplier = valuesSupplier;
		return this;
	}

	private List<String> getValues() {
		// A null supplier and a null list both become an empty list.
		List<String> values = valuesSupplier != null ? valuesSupplier.get() : null;
		return values != null ? values : Collections.<String> emptyList();
	}

	@Override
	protected Control getMainControl() {
		// The decoration goes on the buttons' parent, taken from the first button; with no buttons
		// there is none.
		return buttons.length > 0 ? buttons[0].getParent() : null;
	}

	@Override
	protected Control[] getControls() {
		return buttons;
	}

	@Override
	protected void hookWidgets() {
		for (Button button : buttons) {
			button.addListener(SWT.Selection, e -> {
				// Only the button becoming selected reports a change, so a click that also
				// deselects another button notifies once.
				if (((Button) e.widget).getSelection()) {
					changed();
				}
			});
		}
	}

	@Override
	protected void select(ILaunchAttributeProvider attr, ILaunchConfiguration conf) throws CoreException {
		// Values [a, b, c] with stored "b" select button 1 only; a value not in the list gives -1
		// and clears every button.
		int index = getValues().indexOf(conf.getAttribute(attr.getKey(), ""));
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setSelection(i == index);
		}
	}

	@Override
	protected void apply(ILaunchAttributeProvider attr, ILaunchConfigurationWorkingCopy conf) {
		conf.setAttribute(attr.getKey(), getValueAsString());
	}

	@Override
	public String getValueAsString() {
		List<String> values = getValues();
		// Buttons beyond the list's size have no value, so a selection there yields "".
		for (int i = 0; i < buttons.length && i < values.size(); i++) {
			if (!buttons[i].isDisposed() && buttons[i].getSelection()) {
				return values.get(i);
			}
		}
		return "";
	}
}
