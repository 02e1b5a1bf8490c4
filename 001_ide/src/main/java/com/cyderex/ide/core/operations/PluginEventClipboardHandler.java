/*
 * Clipboard handler for plugin events; it only forwards the handler map and public type to the
 * shared event handler, and it adds nothing to the list of event attributes to copy.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;

public final class PluginEventClipboardHandler extends AbstractEventClipboardHandler {

	public PluginEventClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	@Override
	protected void fillEventAttributesToCopy(List<IClipboardAttributeDescriptor> attributesToCopy) {
		// No event-specific attributes to copy
	}
}
