/*
 * Applies the inherited no-current-deploy section check for the wrprojectnature project nature.
 */
package com.cyderex.ide.ui.properties;

public class WebProjectNoCurrentDeployWebPropertySectionFilter extends NoCurrentDeployPropertySectionFilter {

  public WebProjectNoCurrentDeployWebPropertySectionFilter() {
    super("com.cyderex.ide.wrprojectnature");
  }

}
