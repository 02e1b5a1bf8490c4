package com.cyderex.commons.eclipse.ui.launching;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.google.common.base.Supplier;

/**
 * A combo bound to a text attribute: it shows the labels and stores the value at the same index.
 * Both lists are asked for again each time the configuration's value is shown. A stored value
 * that is not among the values is kept as it is until another item is chosen.
 */
public class ComboLaunchBinding<T> extends WidgetLaunchBinding<T> {

	private final Combo combo;
	private Supplier<? extends List<String>> labelsSupplier;
	private Supplier<? extends List<String>> valuesSupplier;
	private List<String> values = Collections.emptyList();
	private String unknownValue;

	public ComboLaunchBinding(WidgetLaunchBinder binder, Label label, Combo combo, ILaunchAttributeProvider attribute) {
		super(binder, label, attribute);
		this.combo = combo;
	}

	public ComboLaunchBinding<T> labelsSupplier(Supplier<? extends List<String>> labelsSupplier) {
		this.labelsSupplier = labelsSupplier;
		return this;
	}

	public ComboLaunchBinding<T> valuesSupplier(Supplier<? extends List<String>> valuesSupplier) {
		this.valuesSupplier = valuesSupplier;
		return this;
	}

	/** Sets the items (values used as labels when labels is null). */
	public void setItems(List<String> labels, List<String> values) {
		this.values = values != null ? values : Collections.<String> emptyList();
		List<String> shown = labels != null ? labels : this.values;
		combo.setItems(shown.toArray(new String[0]));
	}

	private void refreshItems() {
		List<String> newValues = valuesSupplier != null ? valuesSupplier.get() : null;
		List<String> newLabels = labelsSupplier != null ? labelsSupplier.get() : null;
		setItems(newLabels != null ? newLabels : newValues, newValues != null ? newValues : newLabels);
	}

	@Override
	protected Control getMainControl() {
		return combo;
	}

	@Override
	protected Control[] getControls() {
		return new Control[] { combo };
	}

	@Override
	protected void hookWidgets() {
		combo.addListener(SWT.Selection, e -> {
			if (!isUpdating()) {
				unknownValue = null;
			}
			changed();
		});
		combo.addListener(SWT.Modify, e -> changed());
	}

	@Override
	protected void select(ILaunchAttributeProvider attr, ILaunchConfiguration conf) throws CoreException {
		refreshItems();
		String value = conf.getAttribute(attr.getKey(), "");
		int index = values.indexOf(value);
		if (index >= 0) {
			combo.select(index);
			unknownValue = null;
		} else {
			combo.deselectAll();
			unknownValue = value.isEmpty() ? null : value;
		}
	}

	@Override
	protected void apply(ILaunchAttributeProvider attr, ILaunchConfigurationWorkingCopy conf) {
		conf.setAttribute(attr.getKey(), getValueAsString());
	}

	@Override
	public String getValueAsString() {
		if (unknownValue != null) {
			return unknownValue;
		}
		int index = combo.isDisposed() ? -1 : combo.getSelectionIndex();
		return index >= 0 && index < values.size() ? values.get(index) : "";
	}
}
