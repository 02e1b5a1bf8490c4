/*
 * Main launch-configuration tab for Windows mobile builds. It hands the shared project properties
 * provider and a single nature id to the parent, shows the Windows build image, and contributes
 * exactly one status-reporting part, the Windows build settings.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;
import com.cyderex.ide.deploy.ui.graphics.DeployImage;

import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * The Class WindowsMobileMainTab.
 */
public final class WindowsMobileMainTab extends AbstractMobileMainTab implements IWindowsMobileTab {

    /**
     * Instantiates a new windows mobile main tab.
     *
     * @param webProjectPropertiesProvider the web project properties provider
     */
    WindowsMobileMainTab(final WebProjectPropertiesProvider webProjectPropertiesProvider) {
        super(webProjectPropertiesProvider, new String[] { "com.cyderex.ide.MobileNature" });
    }

    @Override
    protected Image buildImage() {
        return DeployImage.WINDOWS_BUILD.get();
    }

    @Override
    protected void fillTabPartsWithStatus(final List<AbstractTabPartWithStatus> tabPartsWithStatus) {
        // A new WindowsBuildPart is created on each call, and it is the only part added.
        tabPartsWithStatus.add(new WindowsBuildPart());
    }

    @Override
    public final String getHelpURL() {
        return HELP_URL;
    }
}
