/*
 * Lets module views be handled as child nodes of a copied module package. They are registered on
 * top of the child types the container handler already provides.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IModuleView;

import java.util.Map;

public final class ModulePackageClipboardHandler extends
		AbstractContainerClipboardHandler {

	public ModulePackageClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> definitionClipboardHandlers,
			Class<? extends IMFElement> publicType) {
		super(definitionClipboardHandlers, publicType);
	}

	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> nodeTypeMap) {
		super.fillChildNodeTypesMap(nodeTypeMap);
		addChildNodeType(nodeTypeMap, IModuleView.class);
	}

}
