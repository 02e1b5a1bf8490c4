package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

/**
 * Clipboard handler for elements which can be neither cut nor deleted. Pasted elements
 * are created from scratch and only receive the attributes to copy, ignoring the given ID.
 */
abstract class UnmodifiableWithoutIdClipboardHandler extends AbstractWebMLElementClipboardHandler {
	
	public UnmodifiableWithoutIdClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> classIndex,
			Class<? extends IMFElement> publicType) {
		super(classIndex, publicType);
	}

	@Override protected IMFElement createElement(Element refElem,
			ClipboardContext clipboardContext, String roleName,
			Class<? extends IMFElement> publicType, String uniqueId,
			IMFElement updateFormElem) {
		// The new element is built from this handler's own public type, so the publicType and
		// uniqueId arguments are not used; only the attributes to copy are transferred.
		IMFElement elem = createElement(getPublicType(), clipboardContext);
		if (elem != null) {
			copyAttributes(refElem, elem, getAttributesToCopy(), clipboardContext, updateFormElem);
		}
		return elem;
	}
	
	/**
	 * Cut and delete both answer false, so these elements can be copied but never removed through
	 * the clipboard.
	 */
	public boolean canCut(IMFElement elem, Set<IMFElement> elementsToCut) {
		return false;
	}

	@Override public boolean canDelete(IMFElement elem, Set<IMFElement> elements) {
		return false;
	}

}
