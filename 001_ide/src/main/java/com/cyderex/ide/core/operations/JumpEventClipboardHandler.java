/*
 * Clipboard handler for jump events. On top of the event base handler, it copies the backward flag
 * and two id references, target and backTarget, and accepts jump-back event parameters as
 * children. The three descriptors are public constants, and the jump-event update and post-update
 * strategies read their attribute names from them.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IJumpBackEventParameter;

import java.util.List;
import java.util.Map;

public final class JumpEventClipboardHandler extends AbstractEventClipboardHandler {

	/**
	 * The reference to the event this jump points at. The post-update strategy clears it when it
	 * does not resolve to a landing event or when the jump is backward.
	 */
	public static final IClipboardAttributeDescriptor TARGET_EVENT = new ClipboardIdRefsAttributeDescriptor("target", "Target", false, ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL);

	/**
	 * The backTarget reference follows the same clearing rule as target in the post-update
	 * strategy.
	 */
	public static final IClipboardAttributeDescriptor BACK_TARGET_EVENT = new ClipboardIdRefsAttributeDescriptor("backTarget", "Back Target", false, ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL);

	/**
	 * Setting this flag queues the jump event for post-update, and that pass clears both
	 * references when the flag is true.
	 */
	public static final IClipboardAttributeDescriptor BACKWARD = new ClipboardBooleanAttributeDescriptor("backward", "Backward", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL);

	public JumpEventClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	@Override
	protected void fillEventAttributesToCopy(
			List<IClipboardAttributeDescriptor> attrs) {
		// The order of these adds sets the order of the event-specific descriptors: backward, then
		// target, then backTarget.
		attrs.add(BACKWARD);
		attrs.add(TARGET_EVENT);
		attrs.add(BACK_TARGET_EVENT);
	}

	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> nodes) {
		super.fillChildNodeTypesMap(nodes);
		addChildNodeType(nodes, IJumpBackEventParameter.class);
	}
}
