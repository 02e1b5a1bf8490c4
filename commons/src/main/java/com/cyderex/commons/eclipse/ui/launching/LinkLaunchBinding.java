/*
 * Shows a link for an attribute without writing it. select keeps the attribute's text, empty when
 * unset, and displays the supplier's text in its place when a supplier is set. apply does nothing,
 * so the configuration keeps its value.
 */
package com.cyderex.commons.eclipse.ui.launching;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;

import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.google.common.base.Supplier;

/**
 * A link showing the supplier's text, asked again each time the configuration is shown; its
 * selection listener acts on it. It only reads the attribute, never writes it.
 */
public class LinkLaunchBinding<T> extends WidgetLaunchBinding<T> {

	private final Link link;
	private Supplier<String> textSupplier;
	private SelectionListener selectionListener;
	/**
	 * Starts empty so that getValueAsString has a value before the first select.
	 */
	private String value = "";

	public LinkLaunchBinding(WidgetLaunchBinder binder, Link link, ILaunchAttributeProvider attribute) {
		super(binder, null, attribute);
		this.link = link;
	}

	public LinkLaunchBinding<T> textSupplier(Supplier<String> textSupplier) {
		this.textSupplier = textSupplier;
		return this;
	}

	public LinkLaunchBinding<T> selectionListener(SelectionListener selectionListener) {
		this.selectionListener = selectionListener;
		return this;
	}

	@Override
	protected Control getMainControl() {
		return link;
	}

	@Override
	protected Control[] getControls() {
		return new Control[] { link };
	}

	@Override
	protected void hookWidgets() {
		// The listener is attached only if it was set before hookWidgets runs. Setting it later
		// never reaches the link.
		if (selectionListener != null) {
			link.addSelectionListener(selectionListener);
		}
	}

	@Override
	protected void select(ILaunchAttributeProvider attr, ILaunchConfiguration conf) throws CoreException {
		value = conf.getAttribute(attr.getKey(), "");
		// With a supplier, the stored value is not shown. A null from either source shows as empty
		// text.
		String text = textSupplier != null ? textSupplier.get() : value;
		link.setText(text != null ? text : "");
	}

	@Override
	protected void apply(ILaunchAttributeProvider attr, ILaunchConfigurationWorkingCopy conf) {
	}

	@Override
	public String getValueAsString() {
		// Answers the last value read from the configuration, not the link's text, so the supplier
		// has no effect on it.
		return value;
	}
}
