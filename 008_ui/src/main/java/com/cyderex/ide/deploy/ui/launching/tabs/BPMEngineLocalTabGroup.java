/*
 * Builds the tab set for a local BPM engine launch: a main tab with its own image, a providers tab
 * with no cloud service type and the WEB_OLD project type, and a tasks tab. All three share one
 * WebProjectPropertiesProvider created per createTabs call.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;
import com.cyderex.ide.deploy.ui.graphics.DeployImage;

import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.swt.graphics.Image;

public final class BPMEngineLocalTabGroup extends AbstractLocalDeployTabGroup {
	@Override
	public final void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		final WebProjectPropertiesProvider wcpProvider = new WebProjectPropertiesProvider();
		setTabs(new ILaunchConfigurationTab[] {
				new LocalMainTab(wcpProvider) {
					@Override
					protected Image buildImage() {
						return DeployImage.BPM_LOCAL_DEPLOY.get();
					}
				},
				new ProvidersTab(wcpProvider, null,
						ComponentsProjectType.WEB_OLD),
				new TasksTab(wcpProvider, TasksTab.ConfType.BPM_ENGINE_LOCAL) });
	}

}
