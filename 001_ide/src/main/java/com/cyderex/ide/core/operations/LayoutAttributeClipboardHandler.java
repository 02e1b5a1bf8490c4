/*
 * Clipboard handler for layout attributes. It passes the ATRIBUTE part type to the layout
 * component part base handler, which supplies all of its copy and paste behaviour.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.LayoutComponentPartType;

import java.util.Map;

public final class LayoutAttributeClipboardHandler extends
		AbstractLayoutComponentPartClipboardHandler {

	public LayoutAttributeClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType, LayoutComponentPartType.ATRIBUTE);
	}
}
