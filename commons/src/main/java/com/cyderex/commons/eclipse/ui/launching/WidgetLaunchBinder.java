/*
 * Creates the bindings of one launch configuration tab and drives them as a group. Each on()
 * overload builds a binding, and that binding's bind() calls add(), which registers it and, when
 * the tab already has a configuration, shows its values and status. performSelect, performApply,
 * performDefaults and update pass on to every binding in registration order. The binder also holds
 * the attribute context shared by its bindings and forwards widget edits to the tab through
 * bindingChanged.
 */
package com.cyderex.commons.eclipse.ui.launching;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;

/** Makes the bindings of a tab and drives them together. */
public class WidgetLaunchBinder {

	private final AbstractLaunchConfigurationTab2 tab;
	/**
	 * Registration order is the order of select, apply, defaults and status checks.
	 */
	private final List<WidgetLaunchBinding<?>> bindings = new ArrayList<WidgetLaunchBinding<?>>();
	private ILaunchAttributeProviderContext context;

	public WidgetLaunchBinder(AbstractLaunchConfigurationTab2 tab) {
		this.tab = tab;
	}

	public ILaunchConfigurationTab2 getTab() {
		return tab;
	}

	/**
	 * The on() overloads only construct; a binding joins this list only once bind() is called on
	 * it.
	 */
	public <T> TextLaunchBinding<T> on(Label label, Text text, ILaunchAttributeProvider attribute) {
		return new TextLaunchBinding<T>(this, label, text, attribute);
	}

	public <T> PasswordLaunchBinding<T> on(Label label, Text text, Button encryptButton, ILaunchAttributeProvider attribute,
			ILaunchAttributeProvider encryptAttribute) {
		return new PasswordLaunchBinding<T>(this, label, text, encryptButton, attribute, encryptAttribute);
	}

	public <T> CheckboxButtonLaunchBinding<T> on(Button button, ILaunchAttributeProvider attribute) {
		return new CheckboxButtonLaunchBinding<T>(this, button, attribute);
	}

	public <T> ComboLaunchBinding<T> on(Label label, Combo combo, ILaunchAttributeProvider attribute) {
		return new ComboLaunchBinding<T>(this, label, combo, attribute);
	}

	public <T> RadioButtonLaunchBinding<T> on(Label label, Button[] buttons, ILaunchAttributeProvider attribute) {
		return new RadioButtonLaunchBinding<T>(this, label, buttons, attribute);
	}

	public <T> LinkLaunchBinding<T> on(Link link, ILaunchAttributeProvider attribute) {
		return new LinkLaunchBinding<T>(this, link, attribute);
	}

	public <T> ExternalEditorLaunchBinding<T> on(Label label, Text text, boolean supportEditableText, Button button,
			ILaunchAttributeProvider attribute) {
		return new ExternalEditorLaunchBinding<T>(this, label, text, supportEditableText, button, attribute);
	}

	/**
	 * A binding added after the tab has a configuration is brought up to date at once. Its value
	 * is shown first, and then update sets enablement and status from the same configuration.
	 */
	void add(WidgetLaunchBinding<?> binding) {
		bindings.add(binding);
		ILaunchConfiguration conf = tab.getCurrentConfiguration();
		if (conf != null) {
			binding.performSelect(conf);
			binding.update(conf);
		}
	}

	public List<WidgetLaunchBinding<?>> getBindings() {
		return Collections.unmodifiableList(bindings);
	}

	public ILaunchAttributeProviderContext getContext() {
		return context;
	}

	/** Sets the context of every binding and shows the values of the current configuration in it. */
	public void setContext(ILaunchAttributeProviderContext context) {
		this.context = context;
		// The context is pushed to every binding before reselecting, because each binding resolves
		// its attribute through its own context field.
		for (WidgetLaunchBinding<?> binding : bindings) {
			binding.setContext(context);
		}
		ILaunchConfiguration conf = tab.getCurrentConfiguration();
		if (conf != null) {
			// After a context change the resolved attributes may differ, so values are read again
			// and enablement and statuses are recomputed.
			performSelect(conf);
			update(conf);
		}
	}

	/**
	 * What the validators answer for the current configuration in the context, one entry (null
	 * when valid) per binding.
	 */
	public List<IStatus> getComputedStatuses(ILaunchAttributeProviderContext context) {
		List<IStatus> statuses = new ArrayList<IStatus>();
		ILaunchConfiguration conf = tab.getCurrentConfiguration();
		for (WidgetLaunchBinding<?> binding : bindings) {
			// Bindings whose attribute this context doesn't resolve are skipped, so the list can
			// be shorter than the bindings, and valid bindings add null entries.
			if (WidgetLaunchBinding.resolve(context, binding.getAttribute()) == null) {
				continue;
			}
			statuses.add(binding.computeStatus(conf, context));
		}
		return statuses;
	}

	public void performSelect(ILaunchConfiguration conf) {
		for (WidgetLaunchBinding<?> binding : bindings) {
			binding.performSelect(conf);
		}
	}

	public void performApply(ILaunchConfigurationWorkingCopy conf) {
		for (WidgetLaunchBinding<?> binding : bindings) {
			binding.performApply(conf);
		}
	}

	/** Writes every binding's defaults, in the binder's context. */
	public void performDefaults(ILaunchConfigurationWorkingCopy conf) {
		for (WidgetLaunchBinding<?> binding : bindings) {
			// Uses the binder's context rather than each binding's own one.
			binding.performDefault(conf, context);
		}
	}

	public void update(ILaunchConfiguration conf) {
		// Sets each binding's current status, which getStatus then reads.
		for (WidgetLaunchBinding<?> binding : bindings) {
			binding.update(conf);
		}
	}

	/** The first error among the bindings' current statuses, else the first warning, else null. */
	public IStatus getStatus() {
		// Example: statuses [warning A, null, error B, warning C] give B, since an error returns
		// at once; [warning A, warning C] give A.
		IStatus warning = null;
		for (WidgetLaunchBinding<?> binding : bindings) {
			IStatus status = binding.getCurrentStatus();
			if (status == null) {
				continue;
			}
			if (status.getSeverity() == IStatus.ERROR) {
				return status;
			}
			if (warning == null && status.getSeverity() == IStatus.WARNING) {
				warning = status;
			}
		}
		return warning;
	}

	void bindingChanged(WidgetLaunchBinding<?> binding) {
		tab.bindingChanged(binding);
	}
}
