package com.cyderex.commons.eclipse.ui.launching;

import org.eclipse.debug.core.ILaunchConfiguration;

/** Whether a binding's widgets are enabled for the configuration's current values. */
public interface IWidgetLaunchBindingEnabler {

	boolean isEnabled(ILaunchConfiguration conf, WidgetLaunchBinding<?> binding);
}
