/*
 * Base for clipboard handlers whose paste builds the new element from the handler's own public
 * type and then copies the configured attributes from the clipboard copy onto it.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.Map;

import org.dom4j.Element;

abstract class ModifiableWithoutIdClipboardHandler extends
		AbstractWebMLElementClipboardHandler {
	
	public ModifiableWithoutIdClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlerRegistry,
			Class<? extends IMFElement> publicType) {
		super(handlerRegistry, publicType);
	}
	
	/**
	 * Final, so subclasses share this path. It uses getPublicType() rather than the publicType
	 * argument; if creation yields null, no attributes are copied and null is returned.
	 */
	@Override
	protected final IMFElement createElement(Element copy,
			ClipboardContext clipboardContext, String pathToUnit,
			Class<? extends IMFElement> publicType, String parentId,
			IMFElement targetElem) {
		IMFElement newElem = createElement(getPublicType(), clipboardContext);
		if (newElem != null) {
			copyAttributes(copy, newElem, getAttributesToCopy(),
					clipboardContext, targetElem);
		}
		return newElem;
	}
}
