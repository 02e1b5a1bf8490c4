/*
 * Clipboard handler for link sequences whose only copied data is the links attribute, an
 * id-reference list labelled Flows, with no child node types.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;

public final class LinkSequenceClipboardHandler extends
		AbstractInteractionModelElementClipboardHandler {
	
	/**
	 * A single public static descriptor, so the same instance is added on every
	 * fillAttributesToCopy call and can be referenced from elsewhere.
	 */
	public static final ClipboardIdRefsAttributeDescriptor LINKS = new ClipboardIdRefsAttributeDescriptor(
			"links", "Flows", false, ModelDocAttributeType.GENERAL,
			MFCommonPropertyGroup.GENERAL);
	
	public LinkSequenceClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}
	
	/**
	 * Not supported
	 */
	@Override
	void fillChildNodeTypesMap(
			Map<String, Class<? extends IMFElement>> map) {
	}
	
	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> list) {
		list.add(LinkSequenceClipboardHandler.LINKS);
	}
}
