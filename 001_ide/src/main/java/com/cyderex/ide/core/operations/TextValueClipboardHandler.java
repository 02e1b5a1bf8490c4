/*
 * Clipboard handler for text values that takes all behavior from its text-container base; the
 * constructor only forwards the handler map and public type.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.Map;

public final class TextValueClipboardHandler extends
		AbstractTextContainerClipboardHandler {

	public TextValueClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlers,
			Class<? extends IMFElement> publicType) {
		super(clipboardHandlers, publicType);
	}

}
