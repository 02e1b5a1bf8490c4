/*
 * Web event sub-context that derives service information from the wizard's current plugin element
 * name and target project.
 */
package com.cyderex.ide.units.ui.wizards;

import com.google.common.base.Strings;
import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.ComponentsProjectType;

final class WebEventSubWizardContext extends AbstractEventSubWizardContext {

  public WebEventSubWizardContext(EventWizardContext wizardContext) {
    super(ComponentsProjectType.WEB, wizardContext);
  }

  public ComponentsCore.ServiceInfo getServiceInfo() {
    // A null name becomes an empty string, and a new ServiceInfo is built on every call, so it
    // always reflects the current name and project.
    String componentName = Strings.nullToEmpty(wizardContext.getPluginElementName());
    return new ComponentsCore.ServiceInfo(componentName, wizardContext.getTargetProject(), "Service");
  }

}
