/*
 * Condition section limited to the two event visibility condition types, EVENT and EVENT_DISABLE.
 * It is editable only when the inherited check passes and the element belongs to the viewer model.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.operations.VisibilityConditionTypes;
import com.cyderex.ide.core.operations.VisibilityConditionTypes.Type;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;

public final class EventConditionPropertySection extends AbstractConditionPropertySection {

	/**
	 * Built once at class load and shared by every instance; getAvailableTypes returns this same
	 * list, not a copy.
	 */
	private static final List<Type> AVAILABLE_TYPES = new ArrayList<VisibilityConditionTypes.Type>();
	static {
		AVAILABLE_TYPES.add(Type.EVENT);
		AVAILABLE_TYPES.add(Type.EVENT_DISABLE);
	}

	@Override
	protected List<Type> getAvailableTypes() {
		return AVAILABLE_TYPES;
	}

	protected boolean doEvaluateEditablePropertySection(IMFElement model, IProject project) {
		// The inherited check runs first, so belongToViewerModel is consulted only when it has
		// already passed.
		if (!super.doEvaluateEditablePropertySection(model, project)) {
			return false;
		}
		return belongToViewerModel();
	}

}
