/*
 * Supplies the set-context event's own attributes to the event clipboard handler base: a boolean
 * reset flag and the id references of the context parameters.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;

public final class SetContextEventClipboardHandler extends AbstractEventClipboardHandler {

	/*--[ Attributes to copy ]-------------------------------------*/

	public static final IClipboardAttributeDescriptor CONTEXT_PARAMETERS =
		new ClipboardIdRefsAttributeDescriptor("contextParameters", "Context Parameters", true, ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL);
	/**
	 * Copied as a boolean and, in fillEventAttributesToCopy, listed before the context parameters.
	 */
	public static final IClipboardAttributeDescriptor RESET =
		new ClipboardBooleanAttributeDescriptor("reset", "Reset", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL);
	
	/*--[ Constructors ]-------------------------------------------*/

	public SetContextEventClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	/*--[ template methods ]---------------------------------------*/

	@Override
	protected void fillEventAttributesToCopy(List<IClipboardAttributeDescriptor> l) {
		// Adds only these two event-specific descriptors, reset first. The shared static instances
		// are reused on every call.
		l.add(RESET);
		l.add(CONTEXT_PARAMETERS);
	}

}
