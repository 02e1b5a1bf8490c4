package com.cyderex.ide.deploy.ui.widget.enablers;

import com.cyderex.commons.eclipse.ui.launching.WidgetLaunchBinding;
import com.cyderex.ide.units.core.IPluginProperty;

import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * The interface class for a external widget enabler.
 * 
 * 
 */
public interface IExternalWidgetLaunchBindingEnabler {

	/**
	 * Checks if the enabler is enabled or not.
	 * 
	 * @param conf
	 *            the launched configuration.
	 * @param binding
	 *            the binding.
	 * @return true if the enabler is enabled, false otherwise.
	 */
	boolean isEnabled(ILaunchConfiguration conf, WidgetLaunchBinding<?> binding);

	/**
	 * Initialize the enabler.
	 * 
	 * @param property
	 *            the property associated to enabler configuration.
	 */
	void initialize(IPluginProperty property);

}
