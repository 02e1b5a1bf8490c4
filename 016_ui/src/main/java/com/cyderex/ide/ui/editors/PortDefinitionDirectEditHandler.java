/*
 * Enables in-place name editing of a port definition only when the base name-editing check passes
 * and the shared clipboard handler's isEditable rule accepts the definition.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.NameDirectEditHandler;
import com.cyderex.ide.core.operations.AbstractPortDefinitionClipboardHandler;
import com.cyderex.ide.model.IPortDefinition;

public class PortDefinitionDirectEditHandler extends NameDirectEditHandler {

	@Override
	public boolean isEnabled(IMFElement model) {
		if ( !super.isEnabled(model) ) {
			return false;
		}
		// The cast assumes this handler is only consulted for port definition elements.
		IPortDefinition<?> portDefinition = (IPortDefinition<?>) model;
		if ( !AbstractPortDefinitionClipboardHandler.isEditable(portDefinition) ) {
			return false;
		}
		return true;
	}

}
