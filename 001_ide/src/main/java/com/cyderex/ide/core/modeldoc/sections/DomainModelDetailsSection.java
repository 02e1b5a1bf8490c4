/*
 * Narrows the inherited details section for a domain model sheet. Association roles are left out
 * entirely, and so is any element that is a db:Database element or lies inside one.
 */
package com.cyderex.ide.core.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;
import com.cyderex.ide.model.IAssociationRole;

import org.apache.commons.collections.map.ListOrderedMap;

public final class DomainModelDetailsSection extends WebMLDetailsSection {

  public DomainModelDetailsSection(
      IMFElement mainModel,
      ModelDocSheet ownerModelDocSheet,
      IModelDocContext modelDocContext,
      ListOrderedMap childrenMap) {
    super(mainModel, ownerModelDocSheet, modelDocContext, childrenMap);
  }

  /**
   * Runs only after the inherited check passes. The XPath ancestor-or-self matches the element
   * itself as well as any enclosing element, so a Database element and everything under it are
   * excluded.
   */
  protected boolean isRelevant(
      ModelDocSheet.ChildInfo childInfo, SheetChildrenMapKey key, IMFElement mainModel) {
    if (!super.isRelevant(childInfo, key, mainModel)) {
      return false;
    } else {
      IMFElement element = childInfo.element;
      if (element instanceof IAssociationRole) {
        return false;
      } else {
        return element.selectSingleElement("ancestor-or-self::*[self::db:Database]") == null;
      }
    }
  }
}
