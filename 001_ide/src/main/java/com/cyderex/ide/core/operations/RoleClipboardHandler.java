package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;

/**
 * <code>RoleClipboardHandler</code>
 */
public final class RoleClipboardHandler extends AbstractWebMLElementClipboardHandler {
	/**
	 * Instantiates a new role clipboard handler.
	 * 
	 * @param handlersMap
	 *            the handlers map
	 * @param publicType
	 *            the public type
	 */
	public RoleClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlersMap,
			Class<? extends IMFElement> publicType) {
		super(handlersMap, publicType);
	}

	/**
	 * No child node types and no attributes are registered, so a role carries nothing of its own
	 * to the clipboard beyond what the base class handles.
	 */
	@Override
	void fillChildNodeTypesMap(
			Map<String, Class<? extends IMFElement>> required) {
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> props) {

	}
}
