/*
 * Clipboard handler for linked resources that copies only the path attribute, grouped as layout,
 * and declares no child node types.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.util.List;
import java.util.Map;

public final class LinkedResourceClipboardHandler extends
		AbstractWebMLElementClipboardHandler {
	
	public LinkedResourceClipboardHandler(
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
	
	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> list) {
		// The same string, path, serves as both attribute name and display label.
		list.add(new ClipboardAttributeDescriptor("path", "path",
				WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT));
	}
}
