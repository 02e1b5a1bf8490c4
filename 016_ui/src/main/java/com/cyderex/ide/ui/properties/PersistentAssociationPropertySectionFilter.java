/*
 * Decides whether the persistence property section applies to a selected element. Only
 * associations outside the system model whose source and target domain classes both pass the
 * inherited check qualify.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IAssociation;

public final class PersistentAssociationPropertySectionFilter extends
    AbstractPersistentPropertySectionFilter {

  @Override
  public boolean evaluateModel(IMFElement model, ISectionDescriptor descriptor) {
    if (model instanceof IAssociation) {
      if (DomainModelHelper.isSystemModelPart(model)) {
        return false;
      }
      IAssociation rel = (IAssociation) model;
      // Both ends must pass, and one failing end hides the section.
      if (check(rel.getSourceDomainClass()) && check(rel.getTargetDomainClass())) {
        return true;
      } else {
        return false;
      }
    }
    return false;
  }

}
