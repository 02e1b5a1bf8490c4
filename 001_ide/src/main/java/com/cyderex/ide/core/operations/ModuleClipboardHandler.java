/*
 * Lets a module's input and output ports be handled as child nodes when a module is copied or
 * pasted. The port types are registered after the generic module's child types.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IInputPort;
import com.cyderex.ide.model.IOutputPort;

import java.util.Map;

public final class ModuleClipboardHandler extends
		AbstractGenericModuleClipboardHandler {

	public ModuleClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> definitionClipboardHandlers,
			Class<? extends IMFElement> publicType) {
		super(definitionClipboardHandlers, publicType);
	}

	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> nodeTypeMap) {
		super.fillChildNodeTypesMap(nodeTypeMap);
		addChildNodeType(nodeTypeMap, IInputPort.class);
		addChildNodeType(nodeTypeMap, IOutputPort.class);
	}

}
