/*
 * Clipboard handler for web service provider elements. It declares no child node types and lists
 * two attributes to copy, file and uri. The uri descriptor overrides canUsedByExtraSearch to
 * return true.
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

public final class WebServiceProviderClipboardHandler extends
		AbstractWebMLElementClipboardHandler {

	public WebServiceProviderClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> allHandlers,
			Class<? extends IMFElement> publicType) {
		super(allHandlers, publicType);
	}

	/**
	 * Left empty, so no child tag is mapped to an element type by this handler.
	 */
	@Override
	void fillChildNodeTypesMap(
			Map<String, Class<? extends IMFElement>> childNodeTypesMap) {
	}

	@Override
	void fillAttributesToCopy(
			List<IClipboardAttributeDescriptor> attributesToCopy) {
		attributesToCopy.add(new ClipboardAttributeDescriptor("file",
				"File", ModelDocAttributeType.GENERAL,
				MFCommonPropertyGroup.GENERAL));
		// Anonymous subclass, so only this descriptor answers true to canUsedByExtraSearch, while
		// the file descriptor keeps the base behaviour.
		attributesToCopy.add(new ClipboardAttributeDescriptor("uri",
				"URI", ModelDocAttributeType.GENERAL,
				MFCommonPropertyGroup.GENERAL) {

			@Override
			public boolean canUsedByExtraSearch() {
				return true;
			}

		});
	}

}
