/*
 * Model tab for Windows mobile launch configurations that keeps the generic mobile model tab's
 * behaviour, except that it reports every deploy attribute as supported and returns the shared
 * help URL.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;

/**
 * The Class WindowsMobileModelTab.
 */
final class WindowsMobileModelTab extends AbstractMobileModelTab implements IWindowsMobileTab {

    /**
     * Instantiates a new windows mobile model tab.
     */
    WindowsMobileModelTab(final WebProjectPropertiesProvider webProjectPropertiesProvider) {
        super(webProjectPropertiesProvider);
    }

    @Override
    boolean doIsSupported(final DeployLaunchAttribute deployAttribute) {
        return true;
    }

    @Override
    public final String getHelpURL() {
        return HELP_URL;
    }
}
