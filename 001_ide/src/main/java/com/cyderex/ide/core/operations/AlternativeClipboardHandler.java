/*
 * Clipboard handler for alternatives whose two fill hooks are empty and do not call the parent's
 * versions. As a result, this class adds no copied attributes and no child node type mappings.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;

public final class AlternativeClipboardHandler extends AbstractInteractionModelElementClipboardHandler {
	
	public AlternativeClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}
	
	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> list) { }
	
	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> map) { }
	
}
