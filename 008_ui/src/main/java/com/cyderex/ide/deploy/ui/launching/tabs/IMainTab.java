package com.cyderex.ide.deploy.ui.launching.tabs;

import org.eclipse.debug.ui.ILaunchConfigurationTab;

/**
 * Common interface for the main tab objects of launch configurations.
 */
public interface IMainTab
	extends ILaunchConfigurationTab
{
	/**
	 * The label of the button that reloads the configuration from the project.
	 */
	String LOAD_FROM_PROJECT_BUTTON_NAME = "Reload from Project";

	/**
	 * Performs the action of the button labelled
	 * {@link #LOAD_FROM_PROJECT_BUTTON_NAME}.
	 */
	void performLoadFromProject();
}
