package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.Map;

/**
 * This is the clipboard handler class for output port definition elements.
 */
public final class OutputPortDefinitionClipboardHandler
		extends
			AbstractPortDefinitionClipboardHandler {

	/**
	 * Default constructor
	 */
	public OutputPortDefinitionClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlerMap,
			Class<? extends IMFElement> publicType) {
		// All clipboard behaviour for output port definitions comes from the port definition
		// handler superclass.
		super(clipboardHandlerMap, publicType);
	}

}
