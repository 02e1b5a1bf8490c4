/*
 * Clipboard handler base for generic modules. It copies only the computation mode property and
 * declares no child node types.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;

abstract class AbstractGenericModuleClipboardHandler extends
		AbstractInteractionModelElementClipboardHandler {

	public AbstractGenericModuleClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	/**
	 * Subclasses that override this method must keep COMPUTATION_MODE_PROPERTY in the list if it
	 * should still be copied.
	 */
	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> list) {
		list.add(COMPUTATION_MODE_PROPERTY);
	}

	@Override
	void fillChildNodeTypesMap(
			Map<String, Class<? extends IMFElement>> map) {
	}

}
