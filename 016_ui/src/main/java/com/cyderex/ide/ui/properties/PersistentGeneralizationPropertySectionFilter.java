/*
 * Shows the persistence section for a generalization only when its super domain class passes the
 * inherited check, and rejects every other element.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.model.IGeneralization;

public final class PersistentGeneralizationPropertySectionFilter extends
    AbstractPersistentPropertySectionFilter {

  @Override
  public boolean evaluateModel(IMFElement model, ISectionDescriptor descriptor) {
    if (model instanceof IGeneralization) {
      IGeneralization gen = (IGeneralization) model;
      return check(gen.getSuperDomainClass());
    }
    return false;
  }

}
