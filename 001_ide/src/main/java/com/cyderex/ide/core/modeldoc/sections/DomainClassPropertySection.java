/*
 * Extends the generic WebML property section so that a domain class's general properties also list
 * a "Super Class" reference, with a full-path link, taken from the class's generalization.
 */
package com.cyderex.ide.core.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.IModelDocProperty;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IGeneralization;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class DomainClassPropertySection extends WebMLPropertySection {

  public DomainClassPropertySection(
      IMFElement model, ModelDocSheet ownerModelDocSheet, IModelDocContext modelDocContext) {
    super(model, ownerModelDocSheet, modelDocContext);
  }

  protected List<IModelDocProperty> createModelDocPropertyList(
      IMFElement element, IMFElement mainModel, ModelDocAttributeType docAttributeType) {
    List<IModelDocProperty> list =
        new ArrayList(
            super.createModelDocPropertyList(element, mainModel, docAttributeType));
    // Only general properties of a domain class get the extra entry. Every other attribute type or
    // element gets the inherited list unchanged, as a copy.
    if (docAttributeType == ModelDocAttributeType.GENERAL && element instanceof IDomainClass) {
      IDomainClass entity = (IDomainClass) element;
      IGeneralization generalization = entity.getGeneralization();
      if (generalization != null) {
        String superEntityId = generalization.valueOf("@superClass");
        // A class with no generalization, or with a generalization whose @superClass is null,
        // empty or whitespace, gets no "Super Class" row.
        if (!StringUtils.isBlank(superEntityId)) {
          list.add(
              this.modelDocContext
                  .getModelDocPropertyFactory()
                  .createConstantIdRefsModelDocProperty(superEntityId, "Super Class",
                      IModelDocProperty.IdRefType.FULL_PATH));
        }
      }
    }

    return list;
  }
}
