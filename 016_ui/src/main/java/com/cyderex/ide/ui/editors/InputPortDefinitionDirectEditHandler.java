/*
 * Allows direct editing of an input port definition only when its parent generic module definition
 * is an IModuleDefinition.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.model.IModuleDefinition;

public final class InputPortDefinitionDirectEditHandler extends
		PortDefinitionDirectEditHandler {

	@Override
	public boolean isEnabled(IMFElement model) {
		if (!super.isEnabled(model))
			return false;
		IInputPortDefinition inputPortDefinition = (IInputPortDefinition) model;
		// This line is reached only after super accepts the model; a null model is still rejected
		// here.
		if (inputPortDefinition == null)
			return false;
		return inputPortDefinition.getParentGenericModuleDefinition() instanceof IModuleDefinition;
	}
}
