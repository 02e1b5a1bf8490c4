/*
 * Clipboard handler built on the text-container handler. It keeps the inherited copied attributes
 * and adds two id-reference attributes, "condition" and "conditionVariable". Both are shown with
 * the label "Conditional" in the Layout property group.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.util.List;
import java.util.Map;

public final class ConditionalVisibilityClipboardHandler
		extends
			AbstractTextContainerClipboardHandler {
	public ConditionalVisibilityClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> registry,
			Class<? extends IMFElement> elementType) {
		super(registry, elementType);
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attributes) {
		// Inherited descriptors are added first, so the two references follow them in the list.
		super.fillAttributesToCopy(attributes);
		attributes.add(new ClipboardIdRefsAttributeDescriptor(
				"condition", "Conditional", false,
				WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT));
		// Shares the label and settings of "condition" above; only the attribute key differs.
		attributes.add(new ClipboardIdRefsAttributeDescriptor(
				"conditionVariable", "Conditional", false,
				WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT));
	}
}
