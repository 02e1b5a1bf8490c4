/*
 * Clipboard handler for error events, adding nothing to the behaviour shared by action event
 * handlers.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.Map;

/**
 * The clipboard handler for {@link IErrorEvent}s
 */
public final class ErrorEventClipboardHandler extends AbstractActionEventClipboardHandler {
	/**
	 * Passes the handler map and root element type straight to the base class.
	 */
	public ErrorEventClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlersMap, Class<? extends IMFElement> rootElementType) {
		super(clipboardHandlersMap, rootElementType);
	}
}
