/*
 * Describes how a layout unit is copied and pasted: which attributes travel with it and which
 * child elements it may hold. Attributes, fields and links each have a manual flag paired with an
 * order descriptor. These are kept as public constants so other code can refer to them.
 * LayoutLinkClipboardHandler reads and resets the same manualLinks and manualLinkOrder attributes
 * on a parent unit. Both tables are static, built once and shared by every instance.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardOrderAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IConditionalAttributeLayout;
import com.cyderex.ide.model.IConditionalFieldLayout;
import com.cyderex.ide.model.IConditionalLinkLayout;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutLink;
import com.cyderex.ide.model.ILayoutParameter;
import com.cyderex.ide.model.IProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LayoutUnitClipboardHandler extends
		ModifiableWithoutIdClipboardHandler {
	/**
	 * Allowed child element names. The LinkedHashMap keeps the put order, with layout parameters
	 * first and Property and Comment last.
	 */
	private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();
	/**
	 * Descriptors are kept in the order they are added below. The negated condition descriptors
	 * are appended at the very end.
	 */
	private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();

	/**
	 * These constants are declared above the static block, so Java initializes them before the
	 * block adds them. Moving them below the block would add null entries to the list.
	 */
	public static final ClipboardBooleanAttributeDescriptor MANUAL_ATTRIBUTE = new ClipboardBooleanAttributeDescriptor(
			"manualAttributes", "Manual Shown Attributes",
			WebMLDocAttributeType.LAYOUT);
	public static final ClipboardBooleanAttributeDescriptor MANUAL_FIELD = new ClipboardBooleanAttributeDescriptor(
			"manualFields", "Manual Shown Fields", WebMLDocAttributeType.LAYOUT);
	public static final ClipboardBooleanAttributeDescriptor MANUAL_LINK = new ClipboardBooleanAttributeDescriptor(
			"manualLinks", "Manual Shown Links", WebMLDocAttributeType.LAYOUT);
	/**
	 * Each order descriptor takes the attribute name, a label and an element kind word (Attribute,
	 * Field or Link) that matches one of the three flags above.
	 */
	public static final ClipboardOrderAttributeDescriptor MANUAL_ATTRIBUTE_ORDER = new ClipboardManualLayoutElementOrderAttributeDescriptor("manualAttributeOrder", "Manual Attributes Order", "Attribute");
	public static final ClipboardOrderAttributeDescriptor MANUAL_FIELD_ORDER = new ClipboardManualLayoutElementOrderAttributeDescriptor("manualFieldOrder", "Manual Fields Order", "Field");
	public static final ClipboardOrderAttributeDescriptor MANUAL_LINK_ORDER = new ClipboardManualLayoutElementOrderAttributeDescriptor("manualLinkOrder", "Manual Links Order", "Link");
	
	static {
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("label", "Label", WebMLDocAttributeType.LAYOUT));
		ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("unitId", "Unit Id", WebMLDocAttributeType.LAYOUT));
		
		// Each manual flag is followed directly by its order descriptor, giving the pairs for
		// attributes, fields and links in that order.
		ATTRIBUTES_TO_COPY.add(MANUAL_ATTRIBUTE);
		ATTRIBUTES_TO_COPY.add(MANUAL_ATTRIBUTE_ORDER);

		ATTRIBUTES_TO_COPY.add(MANUAL_FIELD);
		ATTRIBUTES_TO_COPY.add(MANUAL_FIELD_ORDER);

		ATTRIBUTES_TO_COPY.add(MANUAL_LINK);
		ATTRIBUTES_TO_COPY.add(MANUAL_LINK_ORDER);

		
		// Style references and visibility or disable conditions follow, grouped by unit,
		// attribute, field and link.
		ATTRIBUTES_TO_COPY.add(new ClipboardStyleRefAttributeDescriptor("layout:style", "Style", WebMLDocAttributeType.LAYOUT));
		ATTRIBUTES_TO_COPY.add(new ClipboardStyleRefAttributeDescriptor("layout:gridLayout", "Grid Layout", WebMLDocAttributeType.LAYOUT));        	
		ATTRIBUTES_TO_COPY.add(new ClipboardStyleRefAttributeDescriptor("layout:frameLayout", "Frame Layout", WebMLDocAttributeType.LAYOUT));
		ATTRIBUTES_TO_COPY.add(new ClipboardStyleRefAttributeDescriptor("layout:unitLayout", "Unit Layout", WebMLDocAttributeType.LAYOUT));
		ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("layout:unitVisibilityCondition", "Unit Visibility Cond.", WebMLDocAttributeType.CONDITION));

		ATTRIBUTES_TO_COPY.add(new ClipboardStyleRefAttributeDescriptor("layout:attributeLayout", "Attribute Layout", WebMLDocAttributeType.LAYOUT));        	
		ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("layout:attributeVisibilityCondition", "Attribute Visibility Cond.", WebMLDocAttributeType.CONDITION));        	

		ATTRIBUTES_TO_COPY.add(new ClipboardStyleRefAttributeDescriptor("layout:fieldLayout", "Field Layout", WebMLDocAttributeType.LAYOUT));        	
		ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("layout:fieldVisibilityCondition", "Field Visibility Cond.", WebMLDocAttributeType.CONDITION));        	
		ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("layout:fieldDisableCondition", "Field Disable Cond.", WebMLDocAttributeType.CONDITION));        	

		ATTRIBUTES_TO_COPY.add(new ClipboardStyleRefAttributeDescriptor("layout:linkLayout", "Link Layout", WebMLDocAttributeType.LAYOUT));
		ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("layout:linkVisibilityCondition", "Link Visibility Cond.", WebMLDocAttributeType.CONDITION));
		ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("layout:linkDisableCondition", "Link Disable Cond.", WebMLDocAttributeType.CONDITION));
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("styleClass", "Style Class", WebMLDocAttributeType.LAYOUT));

		CHILD_NODE_TYPES.put("layout:LayoutParameter", ILayoutParameter.class);
		
		CHILD_NODE_TYPES.put("layout:ConditionalAttributeLayout", IConditionalAttributeLayout.class);
		CHILD_NODE_TYPES.put("layout:ConditionalFieldLayout", IConditionalFieldLayout.class);
		CHILD_NODE_TYPES.put("layout:ConditionalLinkLayout", IConditionalLinkLayout.class);
		// The inherited unit visibility entries sit after the three conditional layout types and
		// before the layout:Attribute, layout:Field and layout:Link children. An existing key
		// would be overwritten without moving.
		CHILD_NODE_TYPES.putAll(CONDITIONAL_UNIT_VISIBILITY_CHILD_NODE_TYPES);
		CHILD_NODE_TYPES.put("layout:Attribute", ILayoutAttribute.class);
		CHILD_NODE_TYPES.put("layout:Field", ILayoutField.class);
		CHILD_NODE_TYPES.put("layout:Link", ILayoutLink.class);
		CHILD_NODE_TYPES.put("Property", IProperty.class); 		
		CHILD_NODE_TYPES.put("Comment", IComment.class);
		// Runs last, so the negated condition descriptors come after every descriptor listed
		// above.
		addNegatedConditionAttributes(ATTRIBUTES_TO_COPY);
	}

	public LayoutUnitClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	/**
	 * Returns the shared static map itself, so changes made through it affect every layout unit
	 * handler.
	 */
	public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		return CHILD_NODE_TYPES;
	}

	/**
	 * Also returns the live shared list rather than a copy.
	 */
	@Override
	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		return ATTRIBUTES_TO_COPY;
	}
}
