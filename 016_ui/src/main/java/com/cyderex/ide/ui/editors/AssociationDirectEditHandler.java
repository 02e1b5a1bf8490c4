/*
 * Allows in-place name editing of an association only when the inherited name-edit check passes
 * and the element is not part of the system model.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.NameDirectEditHandler;
import com.cyderex.ide.core.DomainModelHelper;

public final class AssociationDirectEditHandler extends
    NameDirectEditHandler {

  @Override
  public boolean isEnabled(IMFElement model) {
    if(!super.isEnabled(model)) {
      return false;
    }
    if (DomainModelHelper.isSystemModelPart(model)) {
      return false;
    }
    return true;
  }
}
