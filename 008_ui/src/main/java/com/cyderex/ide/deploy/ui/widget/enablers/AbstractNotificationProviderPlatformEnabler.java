/*
 * Decides whether a launch widget is enabled by checking that a sibling platform attribute in the
 * launch configuration equals the platform string given at construction. The sibling key is built
 * from the binding's own attribute key, so initialize must have stored a property before isEnabled
 * is called.
 */
package com.cyderex.ide.deploy.ui.widget.enablers;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.launching.WidgetLaunchBinding;

import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * The abstract class of notification provider widgets enabler related to the
 * enabler platform.
 * 
 */
class AbstractNotificationProviderPlatformEnabler extends
		AbstractExternalWidgetLaunchBindingEnabler {

	private final String expectedPlatform;

	public AbstractNotificationProviderPlatformEnabler(String expectedPlatform) {
		this.expectedPlatform = expectedPlatform;
		// Null or empty platforms are rejected with IllegalArgumentException.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(expectedPlatform));
	}

	/**
	 * @see com.cyderex.ide.deploy.ui.widget.enablers.IExternalWidgetLaunchBindingEnabler#isEnabled(org.eclipse.debug.core.ILaunchConfiguration,
	 *      com.cyderex.commons.eclipse.ui.launching.WidgetLaunchBinding)
	 */
	@Override
	public boolean isEnabled(ILaunchConfiguration conf,
			WidgetLaunchBinding<?> binding) {
		try {
			// A binding without an attribute has no key to derive a sibling from, so it stays
			// enabled.
			if (binding.getAttribute() == null) {
				return true;
			}
			final String attributeName = getProperty().get("attributeName");
			final String attrKey = binding.getAttribute().getKey();
			final String postfix = "_" + attributeName;
			// Example: key "push_cert" with attributeName "cert" gives base "push" and platform
			// key "push_platform". A key without the postfix makes lastIndexOf return -1, and
			// substring then throws.
			final String baseKey = attrKey.substring(0, attrKey
					.lastIndexOf(postfix));

			final String platformKey = baseKey + "_" + "platform";
			// A missing attribute reads as "", which never equals the non-empty expected platform,
			// so the widget is disabled.
			return expectedPlatform.equals(conf.getAttribute(platformKey, ""));
		} catch (Exception e) {
			Logs.logError(e, null);
		}

		// Any failure, including a missing postfix or no stored property, is logged and leaves the
		// widget enabled.
		return true;
	}

}
