/*
 * Builds the Android launch dialog's four tabs in the order main, model, providers and tasks. All
 * four share one WebProjectPropertiesProvider instance, created fresh on each call.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;

import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

@SuppressWarnings("restriction")
public final class AndroidMobileTabGroup  extends AbstractMobileTabGroup {

	/**
	 * The providers tab receives null as its second argument, and the tasks tab is set to the
	 * mobile configuration type.
	 */
	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		WebProjectPropertiesProvider webProjectPropertiesProvider = new WebProjectPropertiesProvider();
		ILaunchConfigurationTab[] tabs = { 
				new AndroidMainTab(webProjectPropertiesProvider),
				new AndroidModelTab(webProjectPropertiesProvider),
				new AndroidProvidersTab(webProjectPropertiesProvider, null),
				new TasksTab(webProjectPropertiesProvider, TasksTab.ConfType.MOBILE) 
		};
		setTabs(tabs);
	}
}
