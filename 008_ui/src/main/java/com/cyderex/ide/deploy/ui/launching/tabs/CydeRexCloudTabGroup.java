package com.cyderex.ide.deploy.ui.launching.tabs;

import com.cyderex.cloud.CloudServiceType;
import com.cyderex.ide.deploy.ui.graphics.DeployImage;

import org.eclipse.swt.graphics.Image;

/**
 * The Class CydeRexCloudTabGroup.
 */
public final class CydeRexCloudTabGroup extends AbstractWebCloudDeployTabGroup {

    /**
     * Instantiates a new web ratio cloud tab group.
     */
    public CydeRexCloudTabGroup() {
        // Fixes the cloud service type handed to the parent tab group to CYDEREX_CLOUD.
        super(CloudServiceType.CYDEREX_CLOUD);
    }

    @Override
    Image getCloudImage() {
        // Icon shown for this cloud deploy target.
        return DeployImage.CYDEREX_CLOUD_DEPLOY.get();
    }
}
