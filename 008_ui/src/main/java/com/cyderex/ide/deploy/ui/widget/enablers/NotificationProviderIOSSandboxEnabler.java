/*
 * Enables a widget only when the configuration's platform attribute is "iOS" and its
 * "<base>_apnsCertificate" attribute is non-empty. The platform test from the parent runs first
 * and can end the check early.
 */
package com.cyderex.ide.deploy.ui.widget.enablers;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.launching.WidgetLaunchBinding;

import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * The class for notification provider widgets enabler related to iOS sandbox
 * certificate.
 * 
 */
public final class NotificationProviderIOSSandboxEnabler extends
		AbstractNotificationProviderPlatformEnabler {

	public NotificationProviderIOSSandboxEnabler() {
		super("iOS");
	}

	/**
	 * @see com.cyderex.ide.deploy.ui.widget.enablers.AbstractNotificationProviderPlatformEnabler#isEnabled(org.eclipse.debug.core.ILaunchConfiguration,
	 *      com.cyderex.commons.eclipse.ui.launching.WidgetLaunchBinding)
	 */
	@Override
	public boolean isEnabled(ILaunchConfiguration conf,
			WidgetLaunchBinding<?> binding) {

		// A false from the platform test is final. A true can also be the parent's error default,
		// so the certificate check still runs.
		if (!super.isEnabled(conf, binding)) {
			return false;
		}
		try {
			if (binding.getAttribute() == null) {
				return true;
			}
			final String attributeName = getProperty().get("attributeName");
			final String attrKey = binding.getAttribute().getKey();
			final String postfix = "_" + attributeName;
			final String baseKey = attrKey.substring(0, attrKey
					.lastIndexOf(postfix));
			final String sandboxKey = baseKey + "_" + "apnsCertificate";
			// Example: base "push" reads "push_apnsCertificate". An absent or empty value disables
			// the widget.
			return !Strings
					.isNullOrEmpty(conf.getAttribute(sandboxKey, ""));
		} catch (Exception e) {
			// As in the parent, errors are logged and fall through to the enabled default.
			Logs.logError(e, null);

		}

		return true;
	}
}
