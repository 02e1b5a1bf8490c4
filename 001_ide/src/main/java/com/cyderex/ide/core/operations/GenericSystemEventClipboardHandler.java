/*
 * Clipboard handler for generic system events that relies entirely on the inherited event copy
 * logic. It adds no event-specific attributes, so only the attributes the base class copies travel
 * with the event.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;

public final class GenericSystemEventClipboardHandler extends
		AbstractEventClipboardHandler {

	/**
	 * The shared handler map and public type go straight to the base class unchanged.
	 */
	public GenericSystemEventClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> allIterHandlers,
			Class<? extends IMFElement> publicType) {
		super(allIterHandlers, publicType);
	}

	@Override
	protected void fillEventAttributesToCopy(
			List<IClipboardAttributeDescriptor> attributesToCopy) {
		// No event-specific attributes to copy
	}
}
