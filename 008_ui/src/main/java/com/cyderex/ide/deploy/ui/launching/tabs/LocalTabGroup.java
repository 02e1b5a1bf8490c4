/*
 * Builds the local deploy launch dialog from four tabs: main, model, providers and tasks. Each
 * createTabs call makes one new WebProjectPropertiesProvider and hands it to all four tabs, so
 * they share it.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;
import com.cyderex.ide.deploy.ui.graphics.DeployImage;

import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.swt.graphics.Image;

public final class LocalTabGroup extends AbstractLocalDeployTabGroup {

  @Override
  public final void createTabs(final ILaunchConfigurationDialog dialog, final String mode) {
    final WebProjectPropertiesProvider webProjectPropertiesProvider = new WebProjectPropertiesProvider();

    setTabs(new ILaunchConfigurationTab[] {
        new LocalMainTab(webProjectPropertiesProvider) {
          @Override
          protected Image buildImage() {
            return DeployImage.LOCAL_DEPLOY.get();
          }
        },
          new LocalModelTab(webProjectPropertiesProvider),
        new ProvidersTab(webProjectPropertiesProvider, null, ComponentsProjectType.WEB_OLD),
        new TasksTab(webProjectPropertiesProvider, TasksTab.ConfType.WEB_LOCAL)
          });
  }

}
