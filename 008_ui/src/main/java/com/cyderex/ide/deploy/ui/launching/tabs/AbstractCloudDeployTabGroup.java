package com.cyderex.ide.deploy.ui.launching.tabs;

import com.cyderex.cloud.CloudServiceType;

import org.eclipse.swt.graphics.Image;

/**
 * The abstract Deploy tab group for cloud projects.
 *
 */
abstract class AbstractCloudDeployTabGroup extends AbstractDeployTabGroup {

  /**
   * The {@link CloudServiceType}
   */
  protected final CloudServiceType serviceType;

  /**
   * The service type is stored as given, with no null check. Subclasses pass it on to their tabs.
   */
  public AbstractCloudDeployTabGroup(CloudServiceType serviceType) {
    this.serviceType = serviceType;
  }

  /**
   * Gets the cloud specific image.
   * 
   * @return the image
   */
  abstract Image getCloudImage();

}
