/*
 * Assembles the Windows mobile launch dialog from four tabs in a fixed order: main, model,
 * providers and tasks.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;

import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

/**
 * The Class WindowsMobileTabGroup.
 */
public final class WindowsMobileTabGroup extends AbstractMobileTabGroup {

    @Override
    public void createTabs(final ILaunchConfigurationDialog launchConfigurationDialog, final String mode) {
        // A single provider instance is shared by all four tabs created in this call.
        final WebProjectPropertiesProvider webProjectPropertiesProvider = new WebProjectPropertiesProvider();

        // The providers tab receives a null cloud service type, and the tasks tab receives the
        // MOBILE configuration type.
        setTabs(new ILaunchConfigurationTab[] {
                new WindowsMobileMainTab(webProjectPropertiesProvider),
                new WindowsMobileModelTab(webProjectPropertiesProvider),
                new WindowsMobileProvidersTab(webProjectPropertiesProvider, null),
                new TasksTab(webProjectPropertiesProvider, TasksTab.ConfType.MOBILE)
        });
    }
}
