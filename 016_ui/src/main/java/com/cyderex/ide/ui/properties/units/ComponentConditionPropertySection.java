/*
 * Condition property section for components that offers six visibility condition types: component,
 * attribute, field, field disable, event and event disable. The section is editable only when the
 * superclass check passes and the element belongs to the viewer model.
 */
package com.cyderex.ide.ui.properties.units;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.operations.VisibilityConditionTypes;
import com.cyderex.ide.ui.properties.AbstractConditionPropertySection;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;

public final class ComponentConditionPropertySection extends
		AbstractConditionPropertySection {

	/**
	 * One shared static list, filled once when the class loads and returned by getAvailableTypes
	 * on each call.
	 */
	private static final List<VisibilityConditionTypes.Type> AVAILABLE_TYPES = new ArrayList<VisibilityConditionTypes.Type>();
	static {
		AVAILABLE_TYPES.add(VisibilityConditionTypes.Type.COMPONENT);

		AVAILABLE_TYPES.add(VisibilityConditionTypes.Type.ATTRIBUTE);

		AVAILABLE_TYPES.add(VisibilityConditionTypes.Type.FIELD);
		AVAILABLE_TYPES.add(VisibilityConditionTypes.Type.FIELD_DISABLE);

		AVAILABLE_TYPES.add(VisibilityConditionTypes.Type.EVENT);
		AVAILABLE_TYPES.add(VisibilityConditionTypes.Type.EVENT_DISABLE);

	}

	@Override
	protected List<VisibilityConditionTypes.Type> getAvailableTypes() {
		return AVAILABLE_TYPES;
	}

	protected boolean doEvaluateEditablePropertySection(IMFElement model,
			IProject project) {
		// Short-circuits, so belongToViewerModel is checked only when the base condition allows
		// editing.
		if (!super.doEvaluateEditablePropertySection(model, project)) {
			return false;
		}
		return belongToViewerModel();
	}

}
