/*
 * Clipboard handler for jump-back event parameters that declares no child node types and no
 * attributes to copy, so apart from what the interaction-model base handler does, a copy carries
 * nothing specific to this element.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;

public final class JumpBackEventParameterClipboardHandler extends
		AbstractInteractionModelElementClipboardHandler {

	public JumpBackEventParameterClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> nodes) {
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attrs) {
	}
}
