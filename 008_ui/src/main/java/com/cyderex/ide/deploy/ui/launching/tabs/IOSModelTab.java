/*
 * Model tab for iOS mobile launch configurations. It builds on the mobile model tab, reports every
 * deploy launch attribute as supported and returns the HELP_URL inherited from IiOSTab.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;

final class IOSModelTab
	extends AbstractMobileModelTab
	implements
		IiOSTab
{

	IOSModelTab(WebProjectPropertiesProvider webProjectPropertiesProvider)
	{
		super(webProjectPropertiesProvider);
	}

	@Override
	boolean doIsSupported(DeployLaunchAttribute attr)
	{
		// Returns true for any attribute, so this tab filters none out.
		return true;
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
