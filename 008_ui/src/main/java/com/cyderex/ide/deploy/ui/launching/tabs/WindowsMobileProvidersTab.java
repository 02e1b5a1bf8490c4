package com.cyderex.ide.deploy.ui.launching.tabs;

import com.cyderex.cloud.CloudServiceType;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;

/**
 * The Class WindowsMobileProvidersTab.
 */
final class WindowsMobileProvidersTab extends ProvidersTab implements IWindowsMobileTab {

    /**
     * Instantiates a new windows mobile providers tab.
     *
     * @param webProjectPropertiesProvider the web project properties provider
     * @param cloudServiceType the cloud service type
     */
    WindowsMobileProvidersTab(final WebProjectPropertiesProvider webProjectPropertiesProvider, final CloudServiceType cloudServiceType) {
        // Fixes the project type to MOBILE. The cloud service type may be null, as
        // WindowsMobileTabGroup passes.
        super(webProjectPropertiesProvider, cloudServiceType, ComponentsProjectType.MOBILE);
    }

    @Override
    public final String getHelpURL() {
        return HELP_URL;
    }
}
