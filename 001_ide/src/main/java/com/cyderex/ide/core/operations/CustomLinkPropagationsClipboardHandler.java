package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;

/**
 * Clipboard handler for custom link propagations. It allows no children and copies two
 * id-reference attributes, the flow sequence and the navigated flow. The navigated-flow descriptor
 * is a public static field that other code can share.
 */
public final class CustomLinkPropagationsClipboardHandler
		extends
			AbstractInteractionModelElementClipboardHandler {
	public CustomLinkPropagationsClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> registry,
			Class<? extends IMFElement> elementType) {
		super(registry, elementType);
	}

	@Override
	void fillChildNodeTypesMap(
			Map<String, Class<? extends IMFElement>> childNodeTypes) {
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attributes) {
		// Copied as an id reference with the flag set to true, the same setting
		// NAVIGATED_FLOW_PROPERTY uses.
		attributes.add(new ClipboardIdRefsAttributeDescriptor(
				"linkSequence", "Flow Sequence", true,
				ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
		// Adds the shared static descriptor instead of a new instance on each call.
		attributes.add(NAVIGATED_FLOW_PROPERTY);
	}

	/**
	 * A single descriptor instance, created when the class loads and reused by every call to
	 * fillAttributesToCopy.
	 */
	public static final IClipboardAttributeDescriptor NAVIGATED_FLOW_PROPERTY = new ClipboardIdRefsAttributeDescriptor(
			"navigatedLink", "Navigated Flow", true,
			ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL);
	/**
	 * String constants exposed for other code; this class does not read them.
	 */
	public static final String DEFAULT_NAVIGATED_LINK = "#default#";
	public static final String NON_CONTEXTUAL_NAVIGATED_LINK = "#nc-links#";
}
