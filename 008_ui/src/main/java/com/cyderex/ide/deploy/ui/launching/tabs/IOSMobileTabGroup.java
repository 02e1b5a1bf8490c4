/*
 * Creates the four tabs of an iOS mobile launch configuration. One WebProjectPropertiesProvider is
 * made for each createTabs call and shared by the main, model, providers and tasks tabs, so all
 * four see the same project properties.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;

import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

public final class IOSMobileTabGroup
	extends AbstractMobileTabGroup
{
	// ------------------------------------
	// Interface implementations follow
	// ------------------------------------
	@Override
	public void createTabs(ILaunchConfigurationDialog dialog, String mode)
	{
		final WebProjectPropertiesProvider webProjectPropertiesProvider = new WebProjectPropertiesProvider();
		setTabs(new ILaunchConfigurationTab[]{
			new IOSMainTab(webProjectPropertiesProvider),
			new IOSModelTab(webProjectPropertiesProvider),
			new IOSProvidersTab(webProjectPropertiesProvider, null),
			new TasksTab(webProjectPropertiesProvider, TasksTab.ConfType.MOBILE)});
	}

}
