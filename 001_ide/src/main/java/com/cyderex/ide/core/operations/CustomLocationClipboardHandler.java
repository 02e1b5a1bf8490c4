/*
 * Clipboard handler for custom layout locations. It builds on the layout-location handler and adds
 * one boolean attribute, customizeContent. It allows deletion in every case.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CustomLocationClipboardHandler
		extends
			AbstractLayoutLocationClipboardHandler {
	public CustomLocationClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> registry,
			Class<? extends IMFElement> typeName) {
		super(registry, typeName);
	}

	@Override
	void fillLayoutLocationAttributesToCopy(
			List<IClipboardAttributeDescriptor> attributes) {
		// The only location-specific attribute added is the customize-content flag.
		attributes.add(CUSTOMIZE_CONTENT_PROPERTY);
	}

	@Override
	public boolean canDelete(IMFElement elem, Set<IMFElement> deletedSiblings) {
		return true;
	}

	/**
	 * A boolean descriptor in the Layout property group, created once when the class loads and
	 * shared by every call.
	 */
	public final static IClipboardAttributeDescriptor CUSTOMIZE_CONTENT_PROPERTY = new ClipboardBooleanAttributeDescriptor(
			"customizeContent", "Customize Content",
			ModelDocAttributeType.GENERAL, WebMLPropertyGroup.LAYOUT);
}
