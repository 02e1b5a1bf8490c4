/*
 * Clipboard handler for success events that adds nothing to its action-event base; the constructor
 * only forwards the handler map and public type.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.Map;

public final class SuccessEventClipboardHandler extends
		AbstractActionEventClipboardHandler {

	public SuccessEventClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlers,
			Class<? extends IMFElement> publicType) {
		super(clipboardHandlers, publicType);
	}

}
