/*
 * Clipboard handling for bag elements. The bag copies no attributes of its own. On paste it
 * creates a fresh element of the handler's public type and copies the listed attributes from the
 * copied DOM element onto it.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;

abstract class AbstractBagClipboardHandler
		extends AbstractInteractionModelElementClipboardHandler {

	public AbstractBagClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	@Override
	final void fillAttributesToCopy(List<IClipboardAttributeDescriptor> l) {
		
	}

	@Override
	protected IMFElement createElement(Element copy,
			ClipboardContext clipboardContext, String targetNodeId,
			Class<? extends IMFElement> targetNodeType, String currentNamespace,
			IMFElement copyDestiny) {

		// The target arguments are ignored. A null result from element creation skips the
		// attribute copy and is returned, so nothing is pasted.
		IMFElement newElem = createElement(getPublicType(), clipboardContext);
		if (newElem != null) {
			copyAttributes(copy, newElem, getAttributesToCopy(),
					clipboardContext, copyDestiny);
		}
		return newElem;

	}
}
