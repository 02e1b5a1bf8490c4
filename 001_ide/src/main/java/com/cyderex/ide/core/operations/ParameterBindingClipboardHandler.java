/*
 * Clipboard handler for parameter bindings. It maps no child node types and copies the attributes
 * describing a binding's source, target, constant value and flags.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;

public final class ParameterBindingClipboardHandler extends
		AbstractInteractionModelElementClipboardHandler {

	public ParameterBindingClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	/**
	 * Left empty, so no child node name is mapped to a type for this element.
	 */
	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> nodeMap) {
	}

	/**
	 * Does not call super, so only the seven descriptors below are added here. Source and target
	 * use the parameter-reference descriptor. sourceParameterBinding and targetVariable use the
	 * id-refs descriptor with its boolean argument set to false.
	 */
	@SuppressWarnings("boxing")
	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> list) {
		list.add(new ClipboardParameterRefAttributeDescriptor("source", "Source",
				ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
		list.add(new ClipboardIdRefsAttributeDescriptor("sourceParameterBinding",
				"Source Parameter Binding", false,
				ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
		list.add(new ClipboardParameterRefAttributeDescriptor("target", "Target",
				ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
		list.add(new ClipboardIdRefsAttributeDescriptor("targetVariable",
				"Target Variable", false, ModelDocAttributeType.GENERAL,
				MFCommonPropertyGroup.GENERAL));
		list.add(new ClipboardBooleanAttributeDescriptor("passing",
				"Passing", ModelDocAttributeType.GENERAL,
				MFCommonPropertyGroup.GENERAL));
		list.add(new ClipboardAttributeDescriptor("sourceValue",
				"Constant Value", ModelDocAttributeType.GENERAL,
				MFCommonPropertyGroup.GENERAL) {
			// Only this descriptor in the list overrides canUsedByExtraSearch, returning true for
			// the constant value.
			public boolean canUsedByExtraSearch() {
				return true;
			}
		});
		list.add(new ClipboardBooleanAttributeDescriptor("blank",
				"Blank", ModelDocAttributeType.GENERAL,
				MFCommonPropertyGroup.GENERAL));
	}
}
