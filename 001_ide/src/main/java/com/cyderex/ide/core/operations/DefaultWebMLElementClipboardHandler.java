/*
 * Fallback clipboard handler with no public type, no child node types and no copied attributes; it
 * refuses both delete and cut for every element.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DefaultWebMLElementClipboardHandler extends AbstractWebMLElementClipboardHandler {

	public DefaultWebMLElementClipboardHandler(
		Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlersByType) {
		// Null is passed as the public type.
		super(clipboardHandlersByType, null);
	}

	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> childNodeTypesMap) {
	}
	
	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attrsToCopy) {
	}

	@Override
	public boolean canDelete(IMFElement elem, Set<IMFElement> selection) {
		return false;
	}

	public boolean canCut(IMFElement elem, Set<IMFElement> elems) {
		return false;
	}
}
