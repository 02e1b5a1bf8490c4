/*
 * Tab group for BPM cloud deploy configurations. Its final createTabs builds a main tab, a
 * providers tab and a tasks tab. The three tabs share one WebProjectPropertiesProvider and are
 * configured with the service type stored by the parent class. Subclasses supply only the cloud
 * image.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.cyderex.cloud.CloudServiceType;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;

import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.swt.graphics.Image;

/**
 * The abstract Deploy tab group for BPM.
 *
 */
abstract class AbstractBPMCloudDeployTabGroup extends AbstractCloudDeployTabGroup {

  public AbstractBPMCloudDeployTabGroup(CloudServiceType serviceType) {
    super(serviceType);
  }

  public final void createTabs(ILaunchConfigurationDialog dialog, String mode) {
    // This single instance is passed to all three tabs, so they work against the same
    // project-properties source.
    WebProjectPropertiesProvider webProjectPropertiesProvider = new WebProjectPropertiesProvider();
    
    setTabs(new ILaunchConfigurationTab[] {
      new CloudMainTab(webProjectPropertiesProvider, serviceType) {

        @Override
        protected Image buildImage() {
          // The main tab's image is delegated to the subclass through getCloudImage.
          return getCloudImage();
        }
      },
      new ProvidersTab(webProjectPropertiesProvider, serviceType, ComponentsProjectType.WEB_OLD),
      new TasksTab(webProjectPropertiesProvider, TasksTab.ConfType.BPM_ENGINE_CLOUD)
    });
  }
}
