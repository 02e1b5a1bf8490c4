/*
 * Clipboard handler for module mappings that adds nothing of its own. Both hooks leave the given
 * list and map unchanged and do not call the parent's versions of these hooks.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;

public final class ModuleMappingClipboardHandler
	extends AbstractInteractionModelElementClipboardHandler {

	public ModuleMappingClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> definitionClipboardHandlers,
			Class<? extends IMFElement> publicType) {
		super(definitionClipboardHandlers, publicType);
	}

	@Override
	void fillAttributesToCopy(
			List<IClipboardAttributeDescriptor> attributesToCopy) {
	}

	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> nodeTypeMap) {
	}

}
