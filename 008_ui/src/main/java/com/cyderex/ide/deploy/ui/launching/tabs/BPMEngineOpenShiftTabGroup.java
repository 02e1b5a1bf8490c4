/*
 * Cloud deploy tab group bound to the OPENSHIFT service type, supplying its own deploy image to
 * the base cloud tab group.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.cyderex.cloud.CloudServiceType;
import com.cyderex.ide.deploy.ui.graphics.DeployImage;

import org.eclipse.swt.graphics.Image;

public class BPMEngineOpenShiftTabGroup extends AbstractBPMCloudDeployTabGroup {

	public BPMEngineOpenShiftTabGroup() {
		super(CloudServiceType.OPENSHIFT);
	}

	@Override
	Image getCloudImage(){
		return DeployImage.BPM_OPENSHIFT_DEPLOY.get();
	}

}
