/*
 * Adds association-role details to the generated model documentation of a domain class, on top of
 * the generic WebML details section. The section reorders the sheet's child groups so that the
 * incoming-role group is dropped and the outgoing and looping role groups come last. It filters
 * out roles whose association does not touch the documented class. For each remaining role it
 * appends a general property linking to the class at the other end.
 */
package com.cyderex.ide.core.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.IModelDocProperty;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;
import com.cyderex.ide.core.modeldoc.sheets.DomainClassDocSheet;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IDomainClass;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.map.ListOrderedMap;

@Deprecated
public final class DomainClassDetailsSection extends WebMLDetailsSection {

  public DomainClassDetailsSection(
      IMFElement mainModel,
      ModelDocSheet ownerModelDocSheet,
      IModelDocContext modelDocContext,
      ListOrderedMap childrenMap) {
    super(mainModel, ownerModelDocSheet, modelDocContext, childrenMap);
  }

  /**
   * Copies the input, so the caller's list is never changed. The outgoing and looping keys are
   * appended whether or not the input held them. The incoming key is removed and never re-added.
   */
  protected List<SheetChildrenMapKey> sortKeys(List input) {
    List<SheetChildrenMapKey> list = new ArrayList(input);
    list.remove(DomainClassDocSheet.INCOMING_ROLES_KEY);
    list.remove(DomainClassDocSheet.OUTGOING_ROLES_KEY);
    list.remove(DomainClassDocSheet.LOOPING_ROLES_KEY);
    list.add(DomainClassDocSheet.OUTGOING_ROLES_KEY);
    list.add(DomainClassDocSheet.LOOPING_ROLES_KEY);
    return list;
  }

  protected List<IModelDocProperty> createModelDocPropertyList(
      IMFElement element, IMFElement mainModel, ModelDocAttributeType docAttributeType) {
    List<IModelDocProperty> list =
        new ArrayList(
            super.createModelDocPropertyList(element, mainModel, docAttributeType));
    if (docAttributeType == ModelDocAttributeType.GENERAL && element instanceof IAssociationRole) {
      IAssociationRole role = (IAssociationRole) element;
      IDomainClass sourceEntity = role.getSourceDomainClass();
      String srcId = sourceEntity != null ? sourceEntity.valueOf("@id") : null;
      IDomainClass targetEntity = role.getTargetDomainClass();
      String targetId = targetEntity != null ? targetEntity.valueOf("@id") : null;
      // Ends are compared with mainModel by identity. A role whose source and target are the same
      // class gets "Loop on Class". A role with neither end equal to mainModel gets nothing extra.
      // A missing end leaves its id null.
      if (sourceEntity == mainModel) {
        if (sourceEntity == targetEntity) {
          list.add(
              this.modelDocContext
                  .getModelDocPropertyFactory()
                  .createConstantIdRefsModelDocProperty(targetId, "Loop on Class",
                      IModelDocProperty.IdRefType.FULL_PATH));
        } else {
          list.add(
              this.modelDocContext
                  .getModelDocPropertyFactory()
                  .createConstantIdRefsModelDocProperty(targetId, "Target Class",
                      IModelDocProperty.IdRefType.FULL_PATH));
        }
      } else if (targetEntity == mainModel) {
        list.add(
            this.modelDocContext
                .getModelDocPropertyFactory()
                .createConstantIdRefsModelDocProperty(srcId, "Source Class",
                    IModelDocProperty.IdRefType.FULL_PATH));
      }
    }

    return list;
  }

  /**
   * Adds one rule to the inherited relevance check: a role is hidden when neither end of its
   * parent association is mainModel. The parent of a role is cast to IAssociation, so it must be
   * one.
   */
  protected boolean isRelevant(
      ModelDocSheet.ChildInfo childInfo, SheetChildrenMapKey key, IMFElement mainModel) {
    if (!super.isRelevant(childInfo, key, mainModel)) {
      return false;
    } else {
      IMFElement element = childInfo.element;
      if (element instanceof IAssociationRole) {
        IAssociation rel = (IAssociation) element.getParentElement();
        if (rel.getSourceDomainClass() != mainModel && rel.getTargetDomainClass() != mainModel) {
          return false;
        }
      }

      return true;
    }
  }
}
