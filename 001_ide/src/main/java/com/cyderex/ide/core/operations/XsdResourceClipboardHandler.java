/*
 * Clipboard handler for XSD resources. It maps no child node types and lists three attributes to
 * copy, resourceType, file and uri. Each is a general attribute in the general property group,
 * labelled Type, File and URI.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;

public final class XsdResourceClipboardHandler extends
		AbstractWebMLElementClipboardHandler {

	public XsdResourceClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> allHandlers,
			Class<? extends IMFElement> publicType) {
		super(allHandlers, publicType);
	}

	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> childNodeTypesMap) {
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attributesToCopy) {
		// Descriptors are appended in this order, and none of them overrides canUsedByExtraSearch.
		attributesToCopy.add(new ClipboardAttributeDescriptor("resourceType",
				"Type", ModelDocAttributeType.GENERAL,
				MFCommonPropertyGroup.GENERAL));
		attributesToCopy.add(new ClipboardAttributeDescriptor("file", "File",
				ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
		attributesToCopy.add(new ClipboardAttributeDescriptor("uri", "URI",
				ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
	}

}
