/*
 * Clipboard handler for component configurations that copies the component type and the inherited
 * style property, and no child elements.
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

public final class ComponentConfigurationClipboardHandler extends AbstractWebMLElementClipboardHandler {

	/**
	 * A single shared descriptor instance that other code can reach through this public constant.
	 */
	public static final IClipboardAttributeDescriptor COMPONENT_TYPE_PROPERTY = new ClipboardAttributeDescriptor("componentType", "Component Type", WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT);
	
	public ComponentConfigurationClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> map) {
	}
	
	/**
	 * Component type is added before the style descriptor inherited from the base handler.
	 */
	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> list) {
		list.add(COMPONENT_TYPE_PROPERTY);
		list.add(STYLE_PROPERTY);
	}
}
