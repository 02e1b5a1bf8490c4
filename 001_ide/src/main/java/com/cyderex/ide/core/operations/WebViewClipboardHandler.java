/*
 * Clipboard handler for web views that adds nothing of its own. It has no attributes to copy and
 * no child tag map, and its required child types and custom public types come only from
 * AbstractInteractionModelViewClipboardHandler.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WebViewClipboardHandler extends
		AbstractInteractionModelViewClipboardHandler {

	public WebViewClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> allHandlers,
			Class<? extends IMFElement> publicType) {
		super(allHandlers, publicType);
	}

	@Override
	void fillAttributesToCopy(
			List<IClipboardAttributeDescriptor> attributesToCopy) {
	}

	@Override
	void fillRequiredChildNodeTypes(
			Set<Class<? extends IMFElement>> requiredChildNodeTypes) {
        // Delegates unchanged, so no extra required child types are added here.
        super.fillRequiredChildNodeTypes(requiredChildNodeTypes);
    }

    @Override
	protected void fillCustomPublicTypes(
			Set<Class<? extends IMFElement>> customTypes) {
        super.fillCustomPublicTypes(customTypes);
	}

	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> childNodeTypesMap) {
	}

}
