package com.cyderex.ide.deploy.ui.widget.enablers;

import com.google.common.base.Preconditions;
import com.cyderex.ide.units.core.IPluginProperty;

/**
 * The abstract class of external widgets enabler.
 * 
 */
abstract class AbstractExternalWidgetLaunchBindingEnabler implements
		IExternalWidgetLaunchBindingEnabler {

	/**
	 * Set once by initialize(); stays null until then.
	 */
	private IPluginProperty prop;

	AbstractExternalWidgetLaunchBindingEnabler() {
	}

	/**
	 * @see com.cyderex.ide.deploy.ui.widget.enablers.IExternalWidgetLaunchBindingEnabler#initialize(com.cyderex.ide.units.core.IPluginProperty)
	 */
	@Override
	public void initialize(IPluginProperty prop) {
		// Rejects null so that getProperty() never returns null after initialization.
		this.prop = Preconditions.checkNotNull(prop);
	}

	/**
	 * Returns the stored property.
	 * 
	 * @return the stored property.
	 */
	public final IPluginProperty getProperty() {
		// Before initialize() this is null, so the subclasses' isEnabled calls fail, their catch
		// logs the error, and they report enabled.
		return prop;
	}

}
