/*
 * Condition section that is editable only when the inherited check passes and the element also
 * belongs to the viewer model. The inherited check runs first and short-circuits.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;

import org.eclipse.core.resources.IProject;

public class CustomLocationConditionPropertySection extends AbstractConditionPropertySection {

	protected boolean doEvaluateEditablePropertySection(
			IMFElement model,
			IProject project) {
		
		if (!super.doEvaluateEditablePropertySection(model, project)) {
			return false;
		}
		
		return belongToViewerModel();
	}
}
