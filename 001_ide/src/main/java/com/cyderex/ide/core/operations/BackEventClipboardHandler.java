/*
 * Clipboard handler for back events. It adds the target screen reference to the event attributes
 * that the base event handler collects.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.util.List;
import java.util.Map;

public final class BackEventClipboardHandler extends AbstractEventClipboardHandler {
	/**
	 * Stored as the "target" attribute, described as an id reference in the mobile property group.
	 */
	public static final IClipboardAttributeDescriptor TARGET_SCREEN_PROPERTY = new ClipboardIdRefsAttributeDescriptor(
			"target", "Target Screen", false, ModelDocAttributeType.GENERAL, WebMLPropertyGroup.MOBILE);

	public BackEventClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicInterface) {
		super(handlers, publicInterface);
	}

	@Override
	protected void fillEventAttributesToCopy(List<IClipboardAttributeDescriptor> thisAttributes) {
		thisAttributes.add(TARGET_SCREEN_PROPERTY);
	}
}
