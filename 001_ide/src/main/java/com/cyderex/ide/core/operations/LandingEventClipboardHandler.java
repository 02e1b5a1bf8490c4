/*
 * Clipboard handler for landing events. It adds no event-specific attributes to copy and adds
 * landing event parameters to the inherited child types.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.ILandingEventParameter;

import java.util.List;
import java.util.Map;

public final class LandingEventClipboardHandler extends AbstractEventClipboardHandler {

	public LandingEventClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	/**
	 * Unlike the jump-event handler, this adds no event-specific descriptors, so a landing event
	 * copies only what the event base handler lists.
	 */
	@Override
	protected void fillEventAttributesToCopy(
			List<IClipboardAttributeDescriptor> attrs) {
	}

	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> nodes) {
		super.fillChildNodeTypesMap(nodes);
		addChildNodeType(nodes, ILandingEventParameter.class);
	}
}
