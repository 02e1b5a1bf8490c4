/*
 * Property section for layout page documentation. It keeps rows only for property elements, or for
 * the layout, AJAX and condition attribute types. isAvailable has package visibility, so
 * LayoutPageDetailsSection filters with the same rule.
 */
package com.cyderex.ide.core.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.IModelDocProperty;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.IProperty;

import java.util.ArrayList;
import java.util.List;

public final class LayoutPagePropertySection extends WebMLPropertySection {
		
	
	public LayoutPagePropertySection(IMFElement model, ModelDocSheet ownerModelDocSheet, IModelDocContext modelDocContext) {
		super(model, ownerModelDocSheet, modelDocContext);
	}
	
	@Override
	protected List<IModelDocProperty> createModelDocPropertyList(IMFElement element, IMFElement mainModel, ModelDocAttributeType docAttributeType) {
		// The base result is copied first; when isAvailable rejects the pair, an empty list is
		// returned in its place.
		List<IModelDocProperty> list = new ArrayList<IModelDocProperty>(super.createModelDocPropertyList(element, mainModel, docAttributeType));
		if (!isAvailable(element, docAttributeType)) {
			return new ArrayList<IModelDocProperty>();
		}
		return list;
	}
	
	/**
	 * An IProperty element passes for any attribute type. Other elements pass only for LAYOUT,
	 * AJAX or CONDITION, compared by reference. Example: a non-property element with GENERAL gives
	 * false.
	 */
	static final boolean isAvailable(IMFElement element, ModelDocAttributeType docAttributeType) {
		if (element instanceof IProperty) {
			return true;
		}
		if (docAttributeType == WebMLDocAttributeType.LAYOUT
				|| docAttributeType == WebMLDocAttributeType.AJAX
				|| docAttributeType == WebMLDocAttributeType.CONDITION) {
			return true;
		}
		return false;
	}
}
