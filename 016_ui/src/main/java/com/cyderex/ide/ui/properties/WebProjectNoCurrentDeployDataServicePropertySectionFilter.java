/*
 * Shows its section only when local deploy is supported and the check inherited for the
 * DataServiceNature nature also passes.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.commons.startup.ConfigurationOptionsHelper;

public class WebProjectNoCurrentDeployDataServicePropertySectionFilter extends NoCurrentDeployPropertySectionFilter {

  public WebProjectNoCurrentDeployDataServicePropertySectionFilter() {
    super("com.cyderex.ide.DataServiceNature");
  }

  @Override
  public boolean evaluateModel(
      IMFElement model, ISectionDescriptor sectionDescriptor) {
    // When local deploy is unsupported, the section is hidden without consulting the parent's
    // nature check.
    if (!ConfigurationOptionsHelper.supportLocalDeploy()) {
      return false;
    }
    return super.evaluateModel(model, sectionDescriptor);
  }

}
