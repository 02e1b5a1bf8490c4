/*
 * Enables in-place name editing of a port definition parameter, which counts as editable exactly
 * when its parent port definition passes the same isEditable rule used for port definitions
 * themselves.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.NameDirectEditHandler;
import com.cyderex.ide.core.operations.AbstractPortDefinitionClipboardHandler;
import com.cyderex.ide.model.IPortDefinitionParameter;

public final class PortDefinitionParameterDirectEditHandler extends NameDirectEditHandler {

	@Override
	public boolean isEnabled(IMFElement model) {
		if ( !super.isEnabled(model) ) {
			return false;
		}
		IPortDefinitionParameter portDefinitionParameter = (IPortDefinitionParameter) model;
		// Editability comes from the parent, so a definition that is not editable also blocks
		// renaming every one of its parameters.
		if ( !AbstractPortDefinitionClipboardHandler.isEditable(portDefinitionParameter.getParentPortDefinition()) ) {
			return false;
		}
		return true;
	}

}
