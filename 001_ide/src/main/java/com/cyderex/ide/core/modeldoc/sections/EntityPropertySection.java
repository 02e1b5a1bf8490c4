/*
 * Property section for an entity that, for the general attribute group, appends a Super Entity
 * reference to the inherited properties when the entity's generalization names one.
 */
package com.cyderex.ide.core.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.IModelDocProperty;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IGeneralization;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class EntityPropertySection extends WebMLPropertySection {

	public EntityPropertySection(IMFElement model, ModelDocSheet ownerModelDocSheet,
			IModelDocContext modelDocContext) {
		super(model, ownerModelDocSheet, modelDocContext);
	}

	@Override
	protected List<IModelDocProperty> createModelDocPropertyList(IMFElement element,
			IMFElement mainModel, ModelDocAttributeType docAttributeType) {
		// The inherited list is copied, so the extra entry is added to the copy and not to the
		// list the superclass returned.
		List<IModelDocProperty> list = new ArrayList<>(
				super.createModelDocPropertyList(element, mainModel, docAttributeType));
		if (docAttributeType == ModelDocAttributeType.GENERAL && element instanceof IEntity) {
			IGeneralization generalization = ((IEntity) element).getGeneralization();
			if (generalization != null) {
				String superEntityId = generalization.valueOf("@superEntity");
				// isBlank skips null, empty and whitespace-only ids, so an entity without a usable
				// superEntity attribute gets no extra row.
				if (!StringUtils.isBlank(superEntityId)) {
					list.add(modelDocContext.getModelDocPropertyFactory().createConstantIdRefsModelDocProperty(
							superEntityId, "Super Entity", IModelDocProperty.IdRefType.FULL_PATH));
				}
			}
		}
		return list;
	}

}
