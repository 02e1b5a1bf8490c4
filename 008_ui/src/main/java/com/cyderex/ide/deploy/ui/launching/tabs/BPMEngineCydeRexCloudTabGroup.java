package com.cyderex.ide.deploy.ui.launching.tabs;

import com.cyderex.cloud.CloudServiceType;
import com.cyderex.ide.deploy.ui.graphics.DeployImage;

import org.eclipse.swt.graphics.Image;

/**
 * Cloud deploy tab group for the BPM engine on CydeRex Cloud, with its own image.
 */
public final class BPMEngineCydeRexCloudTabGroup extends AbstractBPMCloudDeployTabGroup {

	public BPMEngineCydeRexCloudTabGroup() {
		super(CloudServiceType.CYDEREX_CLOUD);
	}

	@Override
	Image getCloudImage(){
		return DeployImage.BPM_CYDEREX_CLOUD_DEPLOY.get();
	}

}
