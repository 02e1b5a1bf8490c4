/*
 * Shows the subpage section only in web-nature projects, and only for elements whose parent is a
 * generic panel-like element or an Alternative, with hybrid module definitions excluded.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IHybridModuleDefinition;

public class SubPagePropertySectionFilter extends
    AbstractProjectNaturePropertySectionFilter {

  public SubPagePropertySectionFilter() {
    super(new String[] { "com.cyderex.ide.WebNature" }, false);
  }

  @Override
  public boolean doEvaluateModel(IMFElement model, ISectionDescriptor descriptor) {
    IMFElement parent = (model != null) ? model.getParentElement() : null;
    if (parent == null) {
      return false;
    }
    // This test runs before the panel test, so a hybrid module definition is rejected even if it
    // is also panel-like.
    if (parent instanceof IHybridModuleDefinition) {
      return false;
    }
    if (!(parent instanceof IGenericPanelLike)
        && !(parent instanceof IAlternative)) {
      return false;
    }
    return true;
  }

}
