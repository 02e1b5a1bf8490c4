/*
 * Clipboard handler for landing event parameters, which have no child node types and copy only
 * their value property.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;

public final class LandingEventParameterClipboardHandler extends
		AbstractInteractionModelElementClipboardHandler {

	public LandingEventParameterClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> nodes) {
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attrs) {
		// The general-group value descriptor is the only attribute copied, since nothing from a
		// superclass list is added here.
		attrs.add(VALUE_PROPERTY_GENERAL);
	}
}
