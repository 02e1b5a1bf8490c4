/*
 * Sets up the deploy launch tab group for the OpenShift cloud service, passing that service type
 * to the base class and supplying the OpenShift deploy image.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.cyderex.cloud.CloudServiceType;
import com.cyderex.ide.deploy.ui.graphics.DeployImage;

import org.eclipse.swt.graphics.Image;

/**
 * The launch configuration tab group for OPENSHIFT.
 */
public class OpenShiftTabGroup extends AbstractWebCloudDeployTabGroup {

	/**
	 * Constructor.
	 */
	public OpenShiftTabGroup() {
		super(CloudServiceType.OPENSHIFT);
	}

	@Override
	Image getCloudImage() {
		return DeployImage.OPENSHIFT_DEPLOY.get();
	}

}
