/*
 * Keeps the inherited condition section but allows edits only when the base check passes and the
 * element belongs to the viewer model.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;

import org.eclipse.core.resources.IProject;

public class LayoutSubPageConditionPropertySection extends AbstractConditionPropertySection {

	protected boolean doEvaluateEditablePropertySection(IMFElement model, IProject project) {
		if (!super.doEvaluateEditablePropertySection(model, project)) {
			return false;
		}
		return belongToViewerModel();
	};
}
