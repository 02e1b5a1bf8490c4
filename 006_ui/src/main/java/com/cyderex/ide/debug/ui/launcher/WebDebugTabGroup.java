/*
 * Builds the launch dialog's tabs for every mode: the web debug main tab first, followed by
 * Eclipse's standard CommonTab.
 */
package com.cyderex.ide.debug.ui.launcher;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

public class WebDebugTabGroup extends AbstractLaunchConfigurationTabGroup {

	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		setTabs(new ILaunchConfigurationTab[] { new WebDebugMainTab(),
				new CommonTab() });
	}
}
