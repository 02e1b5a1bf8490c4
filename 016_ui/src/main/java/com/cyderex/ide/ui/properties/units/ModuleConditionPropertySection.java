/*
 * Condition property section for modules that keeps the base editability rule and also allows
 * editing only when belongToViewerModel returns true.
 */
package com.cyderex.ide.ui.properties.units;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.ui.properties.AbstractConditionPropertySection;

import org.eclipse.core.resources.IProject;

public class ModuleConditionPropertySection extends AbstractConditionPropertySection {

	protected boolean doEvaluateEditablePropertySection(IMFElement model, IProject project) {
	    if (!super.doEvaluateEditablePropertySection(model, project))
	        return false;
	    // is contained in viewer model?
	    return belongToViewerModel();
	}

}
