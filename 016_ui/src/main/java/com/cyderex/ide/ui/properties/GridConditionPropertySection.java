package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;

import org.eclipse.core.resources.IProject;

/**
 * Condition section for grids. It is editable only within the viewer model.
 */
public class GridConditionPropertySection extends AbstractConditionPropertySection {

	/**
	 * Returns whether the section is editable for the given model and the
	 * element belongs to the viewer model.
	 * 
	 * @param model
	 * @param project
	 */
	protected boolean doEvaluateEditablePropertySection(IMFElement model,
			IProject project) {
		// When the base check fails, the method returns at once and belongToViewerModel is never
		// consulted.
		if (!super.doEvaluateEditablePropertySection(model, project)) {
			return false;
		}
		return belongToViewerModel();
	}
}
