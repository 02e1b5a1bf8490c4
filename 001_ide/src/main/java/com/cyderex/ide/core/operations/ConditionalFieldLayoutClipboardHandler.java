/*
 * Clipboard handler built on the text-container handler: it keeps every inherited copied attribute
 * and adds "fieldLayout" as a style reference in the Layout property group.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.util.List;
import java.util.Map;

public final class ConditionalFieldLayoutClipboardHandler
		extends
			AbstractTextContainerClipboardHandler {
	public ConditionalFieldLayoutClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> registry,
			Class<? extends IMFElement> elementType) {
		super(registry, elementType);
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attributes) {
		// The superclass fills the list first, so the inherited descriptors come before the layout
		// reference.
		super.fillAttributesToCopy(attributes);
		attributes.add(new ClipboardStyleRefAttributeDescriptor(
				"fieldLayout", "Layout",
				WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT));
	}
}
