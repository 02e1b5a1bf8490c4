/*
 * Clipboard handler for properties, built on the web model element handler: properties get no
 * child element types, and the general value descriptor is the one attribute this class adds to
 * the copy list.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;

/**
 * Properties (name and value) of roles, SMTP servers and service data providers.
 */
public final class PropertyClipboardHandler extends AbstractWebMLElementClipboardHandler {

	public PropertyClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> childTypes) {
		// no child elements
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> list) {
		// The descriptor is appended to the caller's list without clearing it.
		list.add(VALUE_PROPERTY_GENERAL);
	}
}
