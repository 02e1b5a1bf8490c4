/*
 * Clipboard handler for on-select events that passes the registry and model class straight to
 * AbstractEventClipboardHandler and lists no event-specific attributes to copy.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;

public final class OnSelectEventClipboardHandler extends AbstractEventClipboardHandler {

	public OnSelectEventClipboardHandler(final Map<Class<? extends IMFElement>, IMFClipboardHandler> activeRegistry, final Class<? extends IMFElement> modelClass) {
		super(activeRegistry, modelClass);
	}

	/**
	 * Left empty: on-select events add nothing to the descriptor list.
	 */
	@Override
	protected void fillEventAttributesToCopy(
			final List<IClipboardAttributeDescriptor> attributeDescriptors) {
	}

}
