package com.cyderex.commons.eclipse.ui.launching;

import java.util.Collection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;
import com.cyderex.commons.eclipse.ui.fieldassist.ControlDecorations;

/**
 * Binds widgets to one launch attribute: shows the configuration's value (performSelect), writes
 * the widgets' value back (performApply), writes defaults from its default value provider
 * (performDefault), is enabled by its enabler and checked by its validator against the
 * configuration. The attribute is a static one; the context gives the one actually used (a
 * null answer leaves the binding without attribute: nothing is read or written).
 *
 * @param <T> the type of the value the widgets edit
 */
public abstract class WidgetLaunchBinding<T> {

	private final WidgetLaunchBinder binder;
	private final Label label;
	private final ILaunchAttributeProvider attribute;
	private ILaunchAttributeProviderContext context;
	private IWidgetLaunchBindingEnabler enabler;
	private IWidgetLaunchBindingValidator validator;
	private IWidgetLaunchBindingDefaultProvider defaultValueProvider;
	private IStatus currentStatus;
	private ControlDecoration decoration;
	private boolean updating;
	private boolean enabled = true;
	private boolean bound;

	protected WidgetLaunchBinding(WidgetLaunchBinder binder, Label label, ILaunchAttributeProvider attribute) {
		this.binder = binder;
		this.label = label;
		this.attribute = attribute;
		this.context = binder != null ? binder.getContext() : null;
	}

	public WidgetLaunchBinding<T> enabler(IWidgetLaunchBindingEnabler enabler) {
		this.enabler = enabler;
		return this;
	}

	public WidgetLaunchBinding<T> validator(IWidgetLaunchBindingValidator validator) {
		this.validator = validator;
		return this;
	}

	public WidgetLaunchBinding<T> defaultValueProvider(IWidgetLaunchBindingDefaultProvider defaultValueProvider) {
		this.defaultValueProvider = defaultValueProvider;
		return this;
	}

	public IWidgetLaunchBindingDefaultProvider getDefaultValueProvider() {
		return defaultValueProvider;
	}

	public IWidgetLaunchBindingValidator getValidator() {
		return validator;
	}

	public IWidgetLaunchBindingEnabler getEnabler() {
		return enabler;
	}

	/** The static attribute. */
	public ILaunchAttributeProvider getAttribute() {
		return attribute;
	}

	public Label getLabel() {
		return label;
	}

	public ILaunchAttributeProviderContext getContext() {
		return context;
	}

	public void setContext(ILaunchAttributeProviderContext context) {
		this.context = context;
	}

	/** The attribute used for the static one in this binding's context (null: none). */
	public ILaunchAttributeProvider resolve(ILaunchAttributeProvider staticAttribute) {
		return resolve(context, staticAttribute);
	}

	static ILaunchAttributeProvider resolve(ILaunchAttributeProviderContext context, ILaunchAttributeProvider staticAttribute) {
		if (staticAttribute == null) {
			return null;
		}
		return context != null ? context.getAttribute(staticAttribute) : staticAttribute;
	}

	public ILaunchAttributeProvider getResolvedAttribute() {
		return resolve(attribute);
	}

	/** Registers the binding with its tab and starts listening to its widgets. */
	public WidgetLaunchBinding<T> bind() {
		if (!bound) {
			bound = true;
			hookWidgets();
			Control main = getMainControl();
			if (main != null) {
				decoration = new ControlDecoration(main, SWT.LEFT | SWT.TOP);
				decoration.hide();
			}
			if (binder != null) {
				binder.add(this);
			}
		}
		return this;
	}

	/** The control that carries the status decoration. */
	protected abstract Control getMainControl();

	/** The controls enabled and disabled with the binding (the label aside). */
	protected abstract Control[] getControls();

	/** Listens to the widgets, calling {@link #changed()} when the user edits the value. */
	protected abstract void hookWidgets();

	/** Shows the value the configuration holds for the attribute. */
	protected abstract void select(ILaunchAttributeProvider attr, ILaunchConfiguration conf) throws CoreException;

	/** Writes the widgets' value to the attribute. */
	protected abstract void apply(ILaunchAttributeProvider attr, ILaunchConfigurationWorkingCopy conf) throws CoreException;

	/** The widgets' value as text. */
	public abstract String getValueAsString();

	/** Whether the static attribute holds a flag (defaults "true"/"false" are stored as booleans). */
	protected boolean isBooleanAttribute(ILaunchAttributeProvider staticAttribute) {
		return false;
	}

	/** Writes a default value to a (resolved) attribute. */
	protected void applyDefault(ILaunchAttributeProvider staticAttribute, ILaunchAttributeProvider attr, String value,
			ILaunchConfigurationWorkingCopy conf) throws CoreException {
		LaunchConfigurations.set(attr, isBooleanAttribute(staticAttribute) ? (Object) Boolean.valueOf(value) : value, conf);
	}

	protected final void changed() {
		if (!updating && binder != null) {
			binder.bindingChanged(this);
		}
	}

	protected final boolean isUpdating() {
		return updating;
	}

	public final void performSelect(ILaunchConfiguration conf) {
		ILaunchAttributeProvider attr = getResolvedAttribute();
		if (attr == null || conf == null || isDisposed()) {
			return;
		}
		updating = true;
		try {
			select(attr, conf);
		} catch (CoreException e) {
			currentStatus = e.getStatus();
		} finally {
			updating = false;
		}
	}

	public final void performApply(ILaunchConfigurationWorkingCopy conf) {
		ILaunchAttributeProvider attr = getResolvedAttribute();
		if (attr == null || conf == null || isDisposed()) {
			return;
		}
		try {
			apply(attr, conf);
		} catch (CoreException e) {
			currentStatus = e.getStatus();
		}
	}

	/**
	 * Writes the defaults of the default value provider, in the context, to the configuration;
	 * attributes without a default are left as they are.
	 */
	public final void performDefault(ILaunchConfigurationWorkingCopy conf, ILaunchAttributeProviderContext context) {
		if (defaultValueProvider == null) {
			return;
		}
		Collection<ILaunchAttributeProvider> attributes = defaultValueProvider.getAttributes();
		if (attributes == null) {
			return;
		}
		for (ILaunchAttributeProvider staticAttribute : attributes) {
			ILaunchAttributeProvider attr = resolve(context, staticAttribute);
			if (attr == null) {
				// a default is asked only for an attribute that the context resolves
				continue;
			}
			IWidgetLaunchBindingDefaultValue value = defaultValueProvider.get(context, staticAttribute);
			if (value == null || value.getString() == null) {
				continue;
			}
			try {
				applyDefault(staticAttribute, attr, value.getString(), conf);
			} catch (CoreException e) {
				currentStatus = e.getStatus();
			}
		}
	}

	/** Writes the defaults in the binding's own context. */
	public final void setDefaults(ILaunchConfigurationWorkingCopy conf) {
		performDefault(conf, context);
	}

	/** The validator's answer for the configuration in the context (null when valid or unchecked). */
	public IStatus computeStatus(ILaunchConfiguration conf, ILaunchAttributeProviderContext context) {
		if (validator == null || conf == null) {
			return null;
		}
		IStatus status = validator.isValid(conf, context);
		return status == null || status.isOK() ? null : status;
	}

	/** Updates enablement and status from the configuration. */
	public void update(ILaunchConfiguration conf) {
		if (isDisposed()) {
			return;
		}
		boolean enable = getResolvedAttribute() != null && (enabler == null || conf == null || enabler.isEnabled(conf, this));
		setEnabled(enable);
		currentStatus = enable ? computeStatus(conf, context) : null;
		updateDecoration();
	}

	/** The status found by the last update: null when valid, disabled or unchecked. */
	public IStatus getCurrentStatus() {
		return currentStatus;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (label != null && !label.isDisposed()) {
			label.setEnabled(enabled);
		}
		for (Control control : getControls()) {
			if (control != null && !control.isDisposed()) {
				control.setEnabled(enabled);
			}
		}
	}

	public void updateDecoration() {
		if (decoration != null && getMainControl() != null && !getMainControl().isDisposed()) {
			ControlDecorations.update(decoration, currentStatus);
		}
	}

	protected boolean isDisposed() {
		Control main = getMainControl();
		return main != null && main.isDisposed();
	}

	protected WidgetLaunchBinder getBinder() {
		return binder;
	}
}
