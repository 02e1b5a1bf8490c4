/*
 * Launch-configuration tab that supplies a help page URL to the dialog.
 */
package com.cyderex.ide.deploy.ui.dialogs;

import org.eclipse.debug.ui.ILaunchConfigurationTab;

public interface ILaunchConfigurationTabWithHelp extends ILaunchConfigurationTab
{
   String getHelpURL();
}
