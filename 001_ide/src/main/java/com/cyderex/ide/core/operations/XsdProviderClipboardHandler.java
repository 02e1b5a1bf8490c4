/*
 * Clipboard handler for XSD providers that copies no attributes of its own. It registers
 * IXsdResource through addChildNodeType as its only child node type.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IXsdResource;

import java.util.List;
import java.util.Map;

public final class XsdProviderClipboardHandler extends
		AbstractWebMLElementClipboardHandler {

	public XsdProviderClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> allHandlers,
			Class<? extends IMFElement> publicType) {
		super(allHandlers, publicType);
	}

	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> childNodeTypesMap) {
		addChildNodeType(childNodeTypesMap, IXsdResource.class);
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attributesToCopy) {
	}

}
