/*
 * Clipboard handler for layout parameters, derived from the unmodifiable base, that copies only
 * the value and type attributes and registers no child node types.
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

public final class LayoutParameterClipboardHandler
		extends UnmodifiableWithoutIdClipboardHandler
{
	/**
	 * Both descriptors are filed under the layout documentation type and property group.
	 */
	public static final IClipboardAttributeDescriptor VALUE_PROPERTY_LAYOUT = new ClipboardAttributeDescriptor(
			"value", "Value", WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT);

	public static final IClipboardAttributeDescriptor TYPE_PROPERTY_LAYOUT = new ClipboardAttributeDescriptor(
			"type", "Type", WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT);

	public LayoutParameterClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> allHandlers,
			Class<? extends IMFElement> publicType )
	{
		super(allHandlers, publicType);
	}

	@Override
	void fillAttributesToCopy( List<IClipboardAttributeDescriptor> attributesToCopy ) {
		// Value is added before type, which fixes their order in the copied attribute list.
		attributesToCopy.add( VALUE_PROPERTY_LAYOUT );
		attributesToCopy.add( TYPE_PROPERTY_LAYOUT );
	}

	/**
	 * The empty body registers no child node types, so parameters are copied without children.
	 */
	@Override
	void fillChildNodeTypesMap( Map<String, Class<? extends IMFElement>> childTypesMap ) {
	}

}
