/*
 * A service data provider section that, after the inherited refresh, passes itself and the model
 * to WebProjectWithDeployPropertySection.disabledDeployItem.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;

import java.util.List;

import org.eclipse.core.resources.IProject;

public class ServiceDataProviderWithDeployPropertySection
    extends
      ServiceDataProviderPropertySection {

  @Override
  protected void refresh(List<IMFElement> models, IMFElement model,
      IMFElement commonParent, boolean isEditableProject,
      IMFRootElement rootElement, IProject[] referencedProjects) {
    super.refresh(models, model, commonParent, isEditableProject, rootElement,
        referencedProjects);
    // This runs after super.refresh, so its change is applied on top of the items that were just
    // refreshed.
    WebProjectWithDeployPropertySection.disabledDeployItem(this, model);
  }

}
