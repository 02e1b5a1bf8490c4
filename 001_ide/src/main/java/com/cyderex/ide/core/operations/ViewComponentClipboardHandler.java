/*
 * Declares which extra attributes of a view component are carried through copy and paste, on top
 * of the plugin-component handler it extends. fillAttributesToCopy appends descriptors to the list
 * the base handler has already filled. Each descriptor pairs an attribute name with a display
 * label, a documentation attribute type and a property group, all AJAX here. fillCustomPublicTypes
 * adds every built-in event public type to the base set, and the required child node types are
 * left as the base handler defines them.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ViewComponentClipboardHandler
		extends
			AbstractPluginComponentClipboardHandler {
	/**
	 * Public and static, so one descriptor instance serves here and anywhere else it is
	 * referenced; fillAttributesToCopy appends this same object.
	 */
	public static final IClipboardAttributeDescriptor COMPUTATION_MODE_PROPERTY = new ClipboardBooleanAttributeDescriptor(
			"computationMode", "Computation Mode",
			WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX);

	public ViewComponentClipboardHandler(
			final Map<Class<? extends IMFElement>, IMFClipboardHandler> defaultTypesAndHandlers,
			final Class<? extends IMFElement> publicType) {
		super(defaultTypesAndHandlers, publicType);
	}

	/**
	 * The list already holds the base handler's descriptors; entries are appended in the order
	 * written below, after the inherited ones.
	 */
	@Override
	void fillAttributesToCopy(
			final List<IClipboardAttributeDescriptor> superImplementation) {
		// Tooltip
		superImplementation.add(new ClipboardBooleanAttributeDescriptor(
				"ajaxTooltipEnabled", "Enable Tooltip",
				WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		superImplementation
				.add(new ClipboardAttributeDescriptor(
						"ajaxTooltipElement",
						"Tooltip Position", WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		// Event attributes use ClipboardIdRefsAttributeDescriptor, so their values are handled as
		// id references rather than plain text.
		superImplementation.add(new ClipboardIdRefsAttributeDescriptor(
				"ajaxTooltipEvent", "Tooltip Event",
				false, WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		superImplementation
				.add(new ClipboardAttributeDescriptor(
						"ajaxTooltipEventType", "Tooltip Event Type",
						WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		superImplementation.add(new ClipboardAttributeDescriptor(
				"ajaxTooltipWidth", "Tooltip Width",
				WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		superImplementation.add(new ClipboardAttributeDescriptor(
				"ajaxTooltipHeight", "Tooltip Height",
				WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		superImplementation.add(new ClipboardAttributeDescriptor(
				"ajaxTooltipClassName",
				"Tooltip Class Name", WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		superImplementation
				.add(new ClipboardBooleanAttributeDescriptor(
						"ajaxTooltipAutoResizing",
						"Tooltip Auto Resizing",
						WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));

		// Drag&Drop
		superImplementation.add(new ClipboardBooleanAttributeDescriptor(
				"ajaxDragEnabled", "Enable Drag",
				WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		// Drag and drop events are id references too, like the tooltip event above.
		superImplementation
				.add(new ClipboardIdRefsAttributeDescriptor(
						"ajaxDragEvent", "Drag Event",
						false, WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		superImplementation.add(new ClipboardBooleanAttributeDescriptor(
				"ajaxDropEnabled", "Enable Drop",
				WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		superImplementation
				.add(new ClipboardIdRefsAttributeDescriptor(
						"ajaxDropEvent", "Drop Event",
						false, WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		superImplementation
				.add(new ClipboardAttributeDescriptor(
						"ajaxDropHoverClass",
						"Hover Class", WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));

		superImplementation.add(COMPUTATION_MODE_PROPERTY);
		
		// Ajax for expanded flows
		superImplementation
				.add(new ClipboardBooleanAttributeDescriptor(
						"ajaxEnableExpandedLinks",
						"Enable AJAX for expanded flows",
						true, WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));

		// The icon and show-all-parts descriptors are shared with other handlers and come last in
		// the list.
		superImplementation
				.add(AbstractWebMLElementClipboardHandler.ICON_PROPERTY);
		superImplementation.add(SHOW_ALL_PARTS);
	}

	/**
	 * Only delegates, so the required child node types are exactly those of the base handler.
	 */
	@Override
	void fillRequiredChildNodeTypes(
			final Set<Class<? extends IMFElement>> superImplementation) {
		super.fillRequiredChildNodeTypes(superImplementation);
	}

	@Override
	protected void fillCustomPublicTypes(
			final Set<Class<? extends IMFElement>> superImplementation) {
		// Base types go in first, then every value of the built-in event map, so all those event
		// types count as public types for this handler.
		super.fillCustomPublicTypes(superImplementation);
		superImplementation
				.addAll(AbstractEventClipboardHandler.ALL_EVENT_PUBLIC_BUILTIN_TYPES_BY_TAG
						.values());
	}

}
