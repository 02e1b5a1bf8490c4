/*
 * Builds enabler conditions for WidgetLaunchBinding.update. Two factories test one configuration
 * attribute against a flag or a text, and not, and, or combine other enablers. Each attribute test
 * resolves the attribute through the binding's context, so the same condition follows a context
 * change. A failed read, a null configuration or an unresolved attribute counts as disabled.
 */
package com.cyderex.commons.eclipse.ui.launching;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;

public class WidgetLaunchBindingEnablers {

	/**
	 * Protected so the class is only subclassed, never instantiated directly; its factories are
	 * static.
	 */
	protected WidgetLaunchBindingEnablers() {
	}

	/**
	 * Enabled while the configuration's attribute (resolved in the binding's context) has the
	 * flag value; an unset flag counts as false.
	 */
	public static IWidgetLaunchBindingEnabler hasAttribute(final ILaunchAttributeProvider attribute, final boolean value) {
		return new IWidgetLaunchBindingEnabler() {
			public boolean isEnabled(ILaunchConfiguration conf, WidgetLaunchBinding<?> binding) {
				// With no binding the attribute is used unresolved.
				ILaunchAttributeProvider attr = binding != null ? binding.resolve(attribute) : attribute;
				if (attr == null || conf == null) {
					return false;
				}
				try {
					// Example: value true with the flag unset compares false == true, so disabled;
					// value false with it unset gives enabled.
					return conf.getAttribute(attr.getKey(), false) == value;
				} catch (CoreException e) {
					return false;
				}
			}
		};
	}

	/**
	 * Enabled while the configuration's attribute (resolved in the binding's context) has the
	 * text value; an unset attribute counts as "".
	 */
	public static IWidgetLaunchBindingEnabler hasAttribute(final ILaunchAttributeProvider attribute, final String value) {
		return new IWidgetLaunchBindingEnabler() {
			public boolean isEnabled(ILaunchConfiguration conf, WidgetLaunchBinding<?> binding) {
				ILaunchAttributeProvider attr = binding != null ? binding.resolve(attribute) : attribute;
				if (attr == null || conf == null) {
					return false;
				}
				try {
					// String.valueOf turns a null value into "null", so a null value only matches
					// an attribute holding that text.
					return String.valueOf(value).equals(conf.getAttribute(attr.getKey(), ""));
				} catch (CoreException e) {
					return false;
				}
			}
		};
	}

	public static IWidgetLaunchBindingEnabler not(final IWidgetLaunchBindingEnabler enabler) {
		return new IWidgetLaunchBindingEnabler() {
			public boolean isEnabled(ILaunchConfiguration conf, WidgetLaunchBinding<?> binding) {
				// Negates every answer, including the false given for an unresolved attribute, so
				// not(hasAttribute(...)) is enabled then.
				return !enabler.isEnabled(conf, binding);
			}
		};
	}

	public static IWidgetLaunchBindingEnabler and(final IWidgetLaunchBindingEnabler... enablers) {
		return new IWidgetLaunchBindingEnabler() {
			public boolean isEnabled(ILaunchConfiguration conf, WidgetLaunchBinding<?> binding) {
				// Stops at the first false; with no enablers the result is true.
				for (IWidgetLaunchBindingEnabler enabler : enablers) {
					if (!enabler.isEnabled(conf, binding)) {
						return false;
					}
				}
				return true;
			}
		};
	}

	public static IWidgetLaunchBindingEnabler or(final IWidgetLaunchBindingEnabler... enablers) {
		return new IWidgetLaunchBindingEnabler() {
			public boolean isEnabled(ILaunchConfiguration conf, WidgetLaunchBinding<?> binding) {
				// Stops at the first true; with no enablers the result is false.
				for (IWidgetLaunchBindingEnabler enabler : enablers) {
					if (enabler.isEnabled(conf, binding)) {
						return true;
					}
				}
				return false;
			}
		};
	}
}
