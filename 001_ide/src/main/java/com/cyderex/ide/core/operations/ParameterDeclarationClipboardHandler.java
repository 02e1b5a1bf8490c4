/*
 * Clipboard handler for parameter declaration elements. It keeps three descriptors as shared
 * constants and hands them over when the base class calls its fill hooks. It registers no child
 * node types, so a copied declaration carries only its own attributes.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;

public final class ParameterDeclarationClipboardHandler extends AbstractWebMLElementClipboardHandler {

	/**
	 * Being static and final, each descriptor is built once and shared by every instance of this
	 * handler.
	 */
	public static final IClipboardAttributeDescriptor TYPE_PROPERTY = new ClipboardAttributeDescriptor(
			"type", "Type", ModelDocAttributeType.GENERAL,
			MFCommonPropertyGroup.GENERAL);
	
	public static final IClipboardAttributeDescriptor DURATION_PROPERTY = new ClipboardAttributeDescriptor(
			"duration", "Duration", ModelDocAttributeType.GENERAL,
			MFCommonPropertyGroup.GENERAL);
	
	public static final IClipboardAttributeDescriptor PRESERVE_PROPERTY = new ClipboardBooleanAttributeDescriptor(
			"preserve", "Preserve", false, ModelDocAttributeType.GENERAL,
			MFCommonPropertyGroup.GENERAL);
	
	public ParameterDeclarationClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> dryHandlerMap,
			Class<? extends IMFElement> publicType) {
		super(dryHandlerMap, publicType);
	}

	@Override
	void fillChildNodeTypesMap(
			Map<String, Class<? extends IMFElement>> childNodeTypesMap) {
		// parameter declarations can not contain children elements
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attributes) {
		// All three descriptors are added whatever holds the declaration, in this order.
		// ParameterDeclarationPostUpdateStrategy later clears preserve or duration, depending on
		// the holder.
		attributes.add(TYPE_PROPERTY);
		attributes.add(DURATION_PROPERTY);
		attributes.add(PRESERVE_PROPERTY);
	}
}
