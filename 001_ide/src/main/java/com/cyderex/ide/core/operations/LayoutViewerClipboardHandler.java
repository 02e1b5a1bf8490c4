/*
 * Clipboard handler for layout viewer elements that refuses deletion, copy and cut, and declares
 * no child node types or attributes to copy.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LayoutViewerClipboardHandler extends
		AbstractWebMLElementClipboardHandler {

	public LayoutViewerClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlerRegistry,
			Class<? extends IMFElement> publicType) {
		super(handlerRegistry, publicType);
	}

	/**
	 * Not supported
	 */
	@Override
	void fillChildNodeTypesMap(
			Map<String, Class<? extends IMFElement>> map) {
	}

	/**
	 * Not supported
	 */
	@Override
	void fillAttributesToCopy(
			List<IClipboardAttributeDescriptor> list) {
	}

	/**
	 * Each of the three permission checks returns false unconditionally, so neither the element
	 * nor the selection is consulted.
	 */
	@Override
	public boolean canDelete(IMFElement elem, Set<IMFElement> selection) {
		return false;
	}

	public boolean canCopy(IMFElement elem, Set<IMFElement> selection) {
		return false;
	}

	public boolean canCut(IMFElement elem, Set<IMFElement> elems) {
		return false;
	}

}
