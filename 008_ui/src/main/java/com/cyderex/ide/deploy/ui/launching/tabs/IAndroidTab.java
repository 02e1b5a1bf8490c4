/*
 * Supplies the help link for Android launch tabs; a system property can override it, and without
 * one the built-in default applies.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.cyderex.ide.deploy.ui.dialogs.ILaunchConfigurationTabWithHelp;

interface IAndroidTab
	extends ILaunchConfigurationTabWithHelp
{
	String HELP_URL = System
		.getProperty(
			"DeployConfigurationsDialog.Help.URL.Android",
			"https://www.cyderex.com/learn/learningobject/how-to-build-and-publish-an-application-on-google-play-store-v-80");
}
