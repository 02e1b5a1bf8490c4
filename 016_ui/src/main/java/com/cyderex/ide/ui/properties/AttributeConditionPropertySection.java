package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.operations.VisibilityConditionTypes;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;

/**
 * Property Section Class for conditional visibility
 * 
 */
public class AttributeConditionPropertySection extends AbstractConditionPropertySection {

	/**
	 * The only condition type offered is ATTRIBUTE. The list is static and shared by every
	 * instance.
	 */
	private static final List<VisibilityConditionTypes.Type> AVAILABLE_TYPES = new ArrayList<VisibilityConditionTypes.Type>();
	static {
		AVAILABLE_TYPES.add(VisibilityConditionTypes.Type.ATTRIBUTE);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected List<VisibilityConditionTypes.Type> getAvailableTypes() {
		
		// The shared list itself is returned, so a caller that changes it changes it for all
		// sections.
		return AVAILABLE_TYPES;
	}

	/**
	 * Editable only if the base evaluation passes and the element belongs to the viewer model.
	 */
	protected boolean doEvaluateEditablePropertySection(IMFElement model,				
			IProject project) {
		
		if (!super.doEvaluateEditablePropertySection(model, project)) {
			return false;
		}
		
		return belongToViewerModel();
	}
}
