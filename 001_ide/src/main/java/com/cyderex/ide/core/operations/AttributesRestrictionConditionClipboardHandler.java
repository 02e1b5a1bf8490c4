/*
 * Defines which attributes of an attributes restriction condition are carried when it goes through
 * the clipboard. Five descriptors are declared here, each with a stored attribute name, a display
 * label, a doc type and a property group. The shared value descriptor comes from the base class.
 * fillAttributesToCopy appends six descriptors in a fixed order to the list the base handler
 * supplies.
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

public final class AttributesRestrictionConditionClipboardHandler extends
		AbstractRestrictionConditionClipboardHandler {
	/**
	 * The "attributes" value is described as id references rather than plain text, so it is
	 * handled as references to other model elements.
	 */
	public static final IClipboardAttributeDescriptor ATTRIBUTES_PROPERTY = new ClipboardIdRefsAttributeDescriptor(
			"attributes", "Attributes", true, ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL);
	public static final IClipboardAttributeDescriptor PREDICATE_PROPERTY = new ClipboardAttributeDescriptor(
			"predicate", "Predicate", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL);
	public static final IClipboardAttributeDescriptor IGNORE_CASE_PROPERTY = new ClipboardBooleanAttributeDescriptor(
			"ignoreCase", "Ignore Case", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL);
	public static final IClipboardAttributeDescriptor BOOLEAN_OPERATOR_PROPERTY = new ClipboardAttributeDescriptor(
			"booleanOperator", "Boolean Operator", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL);
	/**
	 * The stored attribute name is "implied" while its display label is "Required"; the two
	 * differ.
	 */
	public static final IClipboardAttributeDescriptor IMPLIED_PROPERTY = new ClipboardAttributeDescriptor(
			"implied", "Required", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL);

	public AttributesRestrictionConditionClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicInterface) {
		super(handlers, publicInterface);
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attributesToCopy) {
		attributesToCopy.add(ATTRIBUTES_PROPERTY);
		attributesToCopy.add(PREDICATE_PROPERTY);
		attributesToCopy.add(IGNORE_CASE_PROPERTY);
		attributesToCopy.add(BOOLEAN_OPERATOR_PROPERTY);
		attributesToCopy.add(VALUE_PROPERTY_GENERAL);
		attributesToCopy.add(IMPLIED_PROPERTY);
	}
}
