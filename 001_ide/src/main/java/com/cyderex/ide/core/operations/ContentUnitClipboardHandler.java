/*
 * Sets up clipboard copying for content units. The static block builds one ordered descriptor list
 * covering general flags, link order, AJAX tooltip, drag and drop settings, appearance and XY
 * coordinates. It then derives a second list that holds only the id-refs descriptors. Both lists
 * are built once, shared by every instance, and returned by the two getters.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardOrderAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContentUnitClipboardHandler extends AbstractUnitClipboardHandler {

	/**
	 * The list order follows the add calls: name, general flags, AJAX settings, appearance
	 * attributes, then XY coordinates.
	 */
	private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();

	/**
	 * This list is filled from ATTRIBUTES_TO_COPY at the end of the static block, not by separate
	 * add calls.
	 */
	private static final List<ClipboardIdRefsAttributeDescriptor> IDREFS_ATTRIBUTES = 
			new ArrayList<ClipboardIdRefsAttributeDescriptor>();

	static {
		ATTRIBUTES_TO_COPY.add(NAME_ATTRIBUTE_TO_COPY);
		ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("landmark", "Landmark",
				ModelDocAttributeType.GENERAL));
		ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("protected", "Protected",
				ModelDocAttributeType.GENERAL));
		ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("secure", "Secure",
				ModelDocAttributeType.GENERAL));
		// linkOrder is the only order descriptor here. Its third constructor argument is passed as
		// null.
		ATTRIBUTES_TO_COPY.add(new ClipboardOrderAttributeDescriptor("linkOrder", "Link Order", null,
				ModelDocAttributeType.GENERAL));
		ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("customDescriptor", "Custom Descriptor",
				ModelDocAttributeType.GENERAL));
		// The descriptors from here through ajaxEnableExpandedLinks are grouped under the AJAX doc
		// attribute type instead of GENERAL.
		ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("ajaxTooltipEnabled", "Enable Tooltip",
				WebMLDocAttributeType.AJAX));
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("ajaxTooltipElement", "Tooltip Position",
				WebMLDocAttributeType.AJAX));
		// ajaxTooltipLink, ajaxDragLink and ajaxDropLink are the three id-refs descriptors added
		// in this block.
		ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("ajaxTooltipLink", "Tooltip Link",
				WebMLDocAttributeType.AJAX));
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("ajaxTooltipEvent", "Tooltip Event",
				WebMLDocAttributeType.AJAX));
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("ajaxTooltipWidth", "Tooltip Width",
				WebMLDocAttributeType.AJAX));
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("ajaxTooltipHeight", "Tooltip Height",
				WebMLDocAttributeType.AJAX));
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("ajaxTooltipClassName", "Tooltip Class Name",
				WebMLDocAttributeType.AJAX));
		ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("ajaxTooltipAutoResizing", "Tooltip Auto Resizing",
				WebMLDocAttributeType.AJAX));
		ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("ajaxDragEnabled", "Enable Drag",
				WebMLDocAttributeType.AJAX));
		ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("ajaxDragLink", "Drag Link",
				WebMLDocAttributeType.AJAX));
		ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("ajaxDropEnabled", "Enable Drop",
				WebMLDocAttributeType.AJAX));
		ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("ajaxDropLink", "Drop Link",
				WebMLDocAttributeType.AJAX));
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("ajaxDropHoverClass", "Hover Class",
				WebMLDocAttributeType.AJAX));
		ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("ajaxComputeAlways", "Compute For Any Link",
				WebMLDocAttributeType.AJAX));
		// This is the only boolean descriptor here built with an extra argument, given as true.
		ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("ajaxEnableExpandedLinks",
				"Enable AJAX for expanded links", true, WebMLDocAttributeType.AJAX));
		// Both appearance attributes use the gr prefix.
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("gr:icon", "Icon", ModelDocAttributeType.APPEARANCE));
		ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("gr:showContent", "Show Content",
				ModelDocAttributeType.APPEARANCE));
		ATTRIBUTES_TO_COPY.addAll(XY_ATTRIBUTES_TO_COPY);
		// This call must stay last in the block. Any descriptor added after it would be copied but
		// would be missing from IDREFS_ATTRIBUTES.
		extractIdRefAttributeDescriptors(ATTRIBUTES_TO_COPY, IDREFS_ATTRIBUTES);

	}
	public ContentUnitClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	/**
	 * This returns the shared static list built at class load, not a copy.
	 */
	@Override
	public List<ClipboardIdRefsAttributeDescriptor> getIdRefsAttributeDescriptors() {
		return IDREFS_ATTRIBUTES;
	}

	@Override
	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		return ATTRIBUTES_TO_COPY;
	}

}
