/*
 * Clipboard handler for conditional link layout elements that, on top of the text container
 * handling, copies one style-reference attribute. That attribute is built from the arguments
 * linkLayout, Layout and the LAYOUT doc attribute type.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConditionalLinkLayoutClipboardHandler extends
		AbstractTextContainerClipboardHandler {

	private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY;
	
	static {
		ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();
		ATTRIBUTES_TO_COPY.add(
				new ClipboardStyleRefAttributeDescriptor(
					"linkLayout",
					"Layout",
					WebMLDocAttributeType.LAYOUT));
	}
	
	public ConditionalLinkLayoutClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	@Override
	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		// Returns the same static list on every call, so all instances of this handler share it.
		return ATTRIBUTES_TO_COPY;
	}
}
