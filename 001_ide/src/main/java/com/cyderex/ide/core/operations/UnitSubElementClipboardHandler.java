/*
 * Clipboard handler for unit sub-elements. Its two fill hooks are empty and do not call the
 * superclass, so this class itself adds no attributes to copy and no child element types.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;

public final class UnitSubElementClipboardHandler extends
		AbstractSubUnitClipboardHandler {

	public UnitSubElementClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlers,
			Class<? extends IMFElement> publicType) {
		super(clipboardHandlers, publicType);
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> list) {
	}

	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> map) {
	}
}
