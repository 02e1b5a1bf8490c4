/*
 * Builds the tab set for deploying processes: a main tab with its own deploy image, the process
 * model tab and a tasks tab for BPM_PROCESSES. One WebProjectPropertiesProvider is created per
 * createTabs call and shared by all three.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;
import com.cyderex.ide.deploy.ui.graphics.DeployImage;

import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.swt.graphics.Image;

public final class BPMProcessesTabGroup extends AbstractLocalDeployTabGroup {

	@Override
	public final void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		WebProjectPropertiesProvider wcpProvider = new WebProjectPropertiesProvider();
		ILaunchConfigurationTab[] tabs = new ILaunchConfigurationTab[] {
				new BPMProcessesMainTab(wcpProvider) {

					@Override
					protected Image buildImage() {
						return DeployImage.BPM_PROCESSES_DEPLOY.get();
					}
				},
				new BPMProcessesModelTab(wcpProvider),
				new TasksTab(wcpProvider, TasksTab.ConfType.BPM_PROCESSES), };
		setTabs(tabs);
	}

}
