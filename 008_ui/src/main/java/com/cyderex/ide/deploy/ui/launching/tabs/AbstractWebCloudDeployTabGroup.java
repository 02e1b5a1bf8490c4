/*
 * Base tab group for web cloud deploys. It builds main, model, providers and tasks tabs for the
 * service type, and the main tab's image comes from getCloudImage.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.cyderex.cloud.CloudServiceType;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;

import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.swt.graphics.Image;

abstract class AbstractWebCloudDeployTabGroup extends AbstractCloudDeployTabGroup {
	
	public AbstractWebCloudDeployTabGroup(CloudServiceType serviceType) {
		super(serviceType);
	}

	public final void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		// One provider instance is shared by all four tabs, so project state set through one tab
		// is seen by the others.
		WebProjectPropertiesProvider webProjectPropertiesProvider = new WebProjectPropertiesProvider();
		setTabs(new ILaunchConfigurationTab[] {
			new CloudMainTab(webProjectPropertiesProvider,serviceType) {
				@Override
				protected Image buildImage() {
					return AbstractWebCloudDeployTabGroup.this.getCloudImage();
				}
			},
			new CloudModelTab(webProjectPropertiesProvider,serviceType),
			new ProvidersTab(webProjectPropertiesProvider,serviceType,ComponentsProjectType.WEB_OLD),
			new TasksTab(webProjectPropertiesProvider,TasksTab.ConfType.WEB_CLOUD)
		});
	}
}
