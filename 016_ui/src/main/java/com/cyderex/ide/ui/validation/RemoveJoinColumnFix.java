/*
 * Chooses where the inherited removal looks for the join column: the checked element itself, or
 * the element whose id is the given role id.
 */
package com.cyderex.ide.ui.validation;

import com.google.common.base.Strings;
import com.cyderex.ide.model.IWebMLElement;

final class RemoveJoinColumnFix extends AbstractRemoveJoinColumnFix {

  private static final long serialVersionUID = 4321001404108309451L;

  private final String roleId;
  
  public RemoveJoinColumnFix(String description, String columnName, String attributeId, String roleId) {
    super(description, columnName, attributeId);
    this.roleId = roleId;
  }

  @Override
  IWebMLElement getJoinColumnContainer(IWebMLElement element) {
    if (Strings.isNullOrEmpty(roleId)) return element;
    return (IWebMLElement) element.getElementById(roleId);
  }
}
