/*
 * Base for plugin component bag handlers. It maps a stored XML element to a model type by its
 * qualified element name, and falls back to the unit type that a subclass supplies.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.Map;

import org.dom4j.Element;

abstract class PluginComponentBagClipboardHandler extends AbstractDynamicBagClipboardHandler {

	public PluginComponentBagClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> dryHandlerMap,
			Class<? extends IMFElement> publicType) {
		super(dryHandlerMap, publicType);
	}

	@Override
	protected final Class<? extends IMFElement> getPublicType(Element elem) {
		String name = elem.getQualifiedName();
		Class<? extends IMFElement> result = getChildNodeTypesMap().get(name);
		// Any name missing from the child node types map resolves to getUnitPublicType instead of
		// null, so unregistered element names are treated as units.
		return result == null ? getUnitPublicType() : result;
	}

	abstract Class<? extends IMFElement> getUnitPublicType();
	
}
