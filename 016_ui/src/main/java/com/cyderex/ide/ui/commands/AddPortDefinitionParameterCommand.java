/*
 * Adds a port definition parameter through the generic selection command, enabled only when the
 * single selected element is a port definition that AbstractPortDefinitionClipboardHandler reports
 * as editable.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.operations.AbstractPortDefinitionClipboardHandler;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.model.IPortDefinitionParameter;

public final class AddPortDefinitionParameterCommand extends
		AddGenericElementSelectionCommand {

	public AddPortDefinitionParameterCommand(String modelId) {
		super(modelId, IPortDefinitionParameter.class);
	}

	public final boolean canExecute() {
		IMFElement model = getSingleSelectedModel();
		if (!(model instanceof IPortDefinition))
			return false;
		IPortDefinition portDefinition = (IPortDefinition) model;
		if (!AbstractPortDefinitionClipboardHandler.isEditable(portDefinition))
			return false;
		return true;
	}
}
