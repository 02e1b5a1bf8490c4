/*
 * Tab group for deploying a web project to Amazon Elastic Beanstalk, using the AWS deploy image on
 * its main tab.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.cyderex.cloud.CloudServiceType;
import com.cyderex.ide.deploy.ui.graphics.DeployImage;

import org.eclipse.swt.graphics.Image;

public final class AmazonElasticBeanstalkTabGroup extends AbstractWebCloudDeployTabGroup {

	public AmazonElasticBeanstalkTabGroup() {
		super(CloudServiceType.AMAZON_ELASTIC_BEANSTALK);
	}

	@Override
	Image getCloudImage() {
		return DeployImage.AWS_DEPLOY.get();
	}
	
}
