/*
 * Clipboard handler that registers no child node types and no attributes to copy, leaving all
 * behaviour to UnmodifiableWithoutIdClipboardHandler.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;

public final class EmptyClipboardHandler extends UnmodifiableWithoutIdClipboardHandler {
	public EmptyClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlersMap,
			Class<? extends IMFElement> rootElementType) {
		super(clipboardHandlersMap, rootElementType);
	}

	@Override
	void fillChildNodeTypesMap(
			Map<String, Class<? extends IMFElement>> childTypesMap) {
		// Do nothing
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> list) {
		// Do nothing
	}

}
