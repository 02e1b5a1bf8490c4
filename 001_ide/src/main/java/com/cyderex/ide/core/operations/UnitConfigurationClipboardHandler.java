/*
 * Describes what is carried when a unit configuration is copied. Unlike the other handlers here,
 * it copies no name attribute. It copies the unitType value plus six layout attributes, all filed
 * under the LAYOUT doc type, and accepts only layout:LayoutParameter children. Delete, cut and
 * copy permissions are inherited unchanged. The static tables are built once when the class loads
 * and are shared by all instances.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.ILayoutParameter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for handling UnitConfiguration elements over
 * Cut, Copy and Paste operations.
 */
public class UnitConfigurationClipboardHandler extends
		AbstractWebMLElementClipboardHandler {
	/**
	 * Holds one entry, keyed by the prefixed tag layout:LayoutParameter.
	 */
	private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();

	/**
	 * Holds seven descriptors: unitType first, then the style, unit, frame, attribute, field and
	 * link layouts.
	 */
	private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();

	public UnitConfigurationClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		// Returns the shared static map, not a copy.
		return CHILD_NODE_TYPES;
	}

	@Override
	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		return ATTRIBUTES_TO_COPY;
	}

	static {
		// unitType is the only plain-value descriptor, and every other attribute goes through the
		// style-reference descriptor.
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor(
				"unitType", "Unit Type",
				WebMLDocAttributeType.LAYOUT));
		// Every layout attribute name carries the "layout:" prefix, matching the child tag key.
		ATTRIBUTES_TO_COPY.add(new ClipboardStyleRefAttributeDescriptor(
				"layout:style", "Style",
				WebMLDocAttributeType.LAYOUT));
		ATTRIBUTES_TO_COPY.add(new ClipboardStyleRefAttributeDescriptor(
				"layout:unitLayout", "Unit Layout",
				WebMLDocAttributeType.LAYOUT));
		ATTRIBUTES_TO_COPY.add(new ClipboardStyleRefAttributeDescriptor(
				"layout:frameLayout", "Frame Layout",
				WebMLDocAttributeType.LAYOUT));
		ATTRIBUTES_TO_COPY.add(new ClipboardStyleRefAttributeDescriptor(
				"layout:attributeLayout",
				"Attribute Layout", WebMLDocAttributeType.LAYOUT));
		ATTRIBUTES_TO_COPY.add(new ClipboardStyleRefAttributeDescriptor(
				"layout:fieldLayout", "Field Layout",
				WebMLDocAttributeType.LAYOUT));
		ATTRIBUTES_TO_COPY.add(new ClipboardStyleRefAttributeDescriptor(
				"layout:linkLayout", "Link Layout",
				WebMLDocAttributeType.LAYOUT));
	}

	static {
		CHILD_NODE_TYPES.put("layout:LayoutParameter",
				ILayoutParameter.class);
	}
}
