/*
 * Providers tab for iOS launch configurations. It forwards the shared properties provider and the
 * given cloud service type to ProvidersTab, fixes the components project type to mobile and
 * returns the HELP_URL inherited from IiOSTab.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.cyderex.cloud.CloudServiceType;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;

final class IOSProvidersTab
	extends ProvidersTab
	implements
		IiOSTab
{
	IOSProvidersTab(WebProjectPropertiesProvider webProjectPropertiesProvider, CloudServiceType serviceType)
	{
		super(webProjectPropertiesProvider, serviceType, ComponentsProjectType.MOBILE);
	}

	// ------------------------------------
	// Interface implementations follow
	// ------------------------------------
	@Override
	public final String getHelpURL()
	{
		return HELP_URL;
	}
}
