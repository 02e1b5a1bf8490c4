/*
 * Main tab for iOS mobile launch configurations. It passes one mobile nature ID to the mobile base
 * class, supplies the iOS build image, adds a single iOS build part that reports status, and
 * answers help requests with the HELP_URL it inherits from IiOSTab.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;
import com.cyderex.ide.deploy.ui.graphics.DeployImage;

import java.util.List;

import org.eclipse.swt.graphics.Image;

public final class IOSMainTab
	extends AbstractMobileMainTab
	implements
		IiOSTab
{
	IOSMainTab(WebProjectPropertiesProvider webProjectPropertiesProvider)
	{
		super(webProjectPropertiesProvider, new String[]{"com.cyderex.ide.MobileNature"});
	}

	@Override
	protected Image buildImage()
	{
		return DeployImage.IOS_BUILD.get();
	}

	@Override
	protected void fillTabPartsWithStatus(List<AbstractTabPartWithStatus> parts)
	{
		parts.add(new IOSBuildPart());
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
