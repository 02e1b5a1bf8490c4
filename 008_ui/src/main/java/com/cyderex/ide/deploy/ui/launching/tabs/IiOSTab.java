/*
 * Supplies the help address for the iOS deploy tab: the system property
 * DeployConfigurationsDialog.Help.URL.iOS when it is set, otherwise a built-in default.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.cyderex.ide.deploy.ui.dialogs.ILaunchConfigurationTabWithHelp;

interface IiOSTab extends ILaunchConfigurationTabWithHelp {
	public static final String HELP_URL = System
			.getProperty(
					"DeployConfigurationsDialog.Help.URL.iOS",
					"https://docs.example/learn/how-to-build-and-publish-an-application-on-apple-store"); //$NON-NLS-1$
}
