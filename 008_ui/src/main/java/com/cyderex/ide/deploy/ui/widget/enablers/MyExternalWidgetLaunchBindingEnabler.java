/*
 * Enables a launch widget only when the configuration's sibling "<base>_showTitle" boolean
 * attribute is true. The base is derived from the binding's attribute key by cutting off "_" plus
 * the property's attributeName.
 */
package com.cyderex.ide.deploy.ui.widget.enablers;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.launching.WidgetLaunchBinding;

import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * The class for external widgets enabler.
 * 
 * 
 */
public final class MyExternalWidgetLaunchBindingEnabler extends
		AbstractExternalWidgetLaunchBindingEnabler {

	/**
	 * @see com.cyderex.ide.deploy.ui.widget.enablers.IExternalWidgetLaunchBindingEnabler#isEnabled(org.eclipse.debug.core.ILaunchConfiguration,
	 *      com.cyderex.commons.eclipse.ui.launching.WidgetLaunchBinding)
	 */
	@Override
	public boolean isEnabled(ILaunchConfiguration conf,
			WidgetLaunchBinding<?> binding) {
		try {
			if (binding.getAttribute() == null) {
				return true;
			}
			final String attributeName = getProperty().get("attributeName");
			final String attrKey = binding.getAttribute().getKey();
			final String postfix = "_" + attributeName;
			final String baseKey = attrKey.substring(0, attrKey
					.lastIndexOf(postfix));

			final String showTitleKey = baseKey + "_" + "showTitle";
			// If the attribute is absent it defaults to false, so the widget stays disabled until
			// the flag is set.
			return conf.getAttribute(showTitleKey, false);
		} catch (Exception e) {
			Logs.logError(e, null);
		}

		// Errors in deriving the key or reading the configuration leave the widget enabled.
		return true;
	}

}
