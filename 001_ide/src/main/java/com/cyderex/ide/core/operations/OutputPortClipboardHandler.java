package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IOutputPort;

import java.util.Map;

/**
 * This is the clipboard handler class for output port elements.
 */
public final class OutputPortClipboardHandler
		extends
			AbstractPortClipboardHandler<IOutputPort> {

	/**
	 * Default constructor
	 */
	public OutputPortClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlerMap,
			Class<? extends IMFElement> publicType) {
		// All clipboard behaviour for output ports comes from the port handler superclass, typed
		// to IOutputPort.
		super(clipboardHandlerMap, publicType);
	}

}
