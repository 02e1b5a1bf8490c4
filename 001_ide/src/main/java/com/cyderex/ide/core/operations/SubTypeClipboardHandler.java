/*
 * Clipboard handler for sub types that carries only the type attribute across copy and paste. It
 * registers no nested child tag types, leaving all other behavior to the inherited element
 * handler.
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

public final class SubTypeClipboardHandler extends AbstractWebMLElementClipboardHandler {

	public SubTypeClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlersByType,
			Class<? extends IMFElement> relatedElementType) {
		super(handlersByType, relatedElementType);
	}

	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> childTypesByTagName) {
		// no nested types to register here
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attributesToCopy) {
		// The type attribute is the single descriptor added, labelled "Type" in the general group.
		attributesToCopy.add(new ClipboardAttributeDescriptor("type", "Type",
				ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
	}

}
