/*
 * Clipboard handler for elements that carry text instead of child elements. Creation is delegated
 * to the inherited id-less handler, then the copied element's text is copied onto the new element;
 * no child node types or attributes are contributed.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;

abstract class AbstractTextContainerClipboardHandler extends
		UnmodifiableWithoutIdClipboardHandler {

	public AbstractTextContainerClipboardHandler(
            Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
            Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	@Override
	protected final IMFElement createElement(Element copy,
			ClipboardContext clipboardContext, String pathToUnit, Class<? extends IMFElement> publicType, String parentId,
			IMFElement targetElem) {
        // Text is copied only when the superclass actually created an element; a null result is
        // returned unchanged.
        IMFElement newElem = super.createElement(copy, clipboardContext, pathToUnit, publicType, parentId, targetElem);
		if (newElem != null) {
			copyText(copy, newElem);
		}
		return newElem;
	}

	@Override
    void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> map) {
		// there are no child nodes (use text)
	}

	@Override
    void fillAttributesToCopy(List<IClipboardAttributeDescriptor> list) {
		// NO ATTRIBUTES TO COPY
	}

}
