/*
 * Declares which layout-component attributes and child element types take part in copy and paste.
 * The static descriptors cover the label, the component reference and the style settings. For each
 * of attributes, fields and events there is also a manual-shown flag and a manual order.
 * fillAttributesToCopy hands these to the base handler in a fixed sequence. fillChildNodeTypesMap
 * registers the three part interfaces as copyable children, and contribute defers to the cell
 * handler's shared routine.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardOrderAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.LayoutComponentPartType;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.util.List;
import java.util.Map;

/**
 * This handler defines attributes to be copied/pasted for the new Layout
 * schema.
 */
public final class LayoutComponentClipboardHandler
		extends ModifiableWithoutIdClipboardHandler
{

	/**
	 * Each manual flag descriptor takes its attribute name from the matching
	 * LayoutComponentPartType constant, so the name stays in step with the one
	 * LayoutEventClipboardHandler reads when it checks a parent component's flag.
	 */
	public static final ClipboardBooleanAttributeDescriptor MANUAL_ATTRIBUTES_PROPERTY = new ClipboardBooleanAttributeDescriptor(
			LayoutComponentPartType.ATRIBUTE.manualAttributeName,
			"Manual Shown Attributes", WebMLDocAttributeType.LAYOUT,
			WebMLPropertyGroup.LAYOUT);

	public static final ClipboardBooleanAttributeDescriptor MANUAL_FIELDS_PROPERTY = new ClipboardBooleanAttributeDescriptor(
			LayoutComponentPartType.FIELD.manualAttributeName,
			"Manual Shown Fields", WebMLDocAttributeType.LAYOUT,
			WebMLPropertyGroup.LAYOUT);

	public static final ClipboardBooleanAttributeDescriptor MANUAL_EVENTS_PROPERTY = new ClipboardBooleanAttributeDescriptor(
			LayoutComponentPartType.EVENT.manualAttributeName,
			"Manual Shown Events", WebMLDocAttributeType.LAYOUT,
			WebMLPropertyGroup.LAYOUT);

	/**
	 * The order descriptors are built from the part type rather than from a literal attribute
	 * name, so attributes, fields and events each keep their own order attribute.
	 */
	public static final ClipboardOrderAttributeDescriptor MANUAL_ATTRIBUTE_ORDER_PROPERTY = new ClipboardManualLayoutElementOrderAttributeDescriptor(
			"Manual Attributes Order", LayoutComponentPartType.ATRIBUTE);

	public static final ClipboardOrderAttributeDescriptor MANUAL_FIELD_ORDER_PROPERTY = new ClipboardManualLayoutElementOrderAttributeDescriptor(
			"Manual Fields Order", LayoutComponentPartType.FIELD);

	public static final ClipboardOrderAttributeDescriptor MANUAL_EVENT_ORDER_PROPERTY = new ClipboardManualLayoutElementOrderAttributeDescriptor(
			"Manual Events Order", LayoutComponentPartType.EVENT);

	/**
	 * Copies the componentId reference to the referenced view component, filed under the layout
	 * documentation type and property group like the other descriptors.
	 */
	public static final IClipboardAttributeDescriptor VIEW_COMPONENT_PROPERTY = new ClipboardIdRefsAttributeDescriptor(
			"componentId",
			"Component",
			true,
			WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT);

	public LayoutComponentClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> allHandlers,
			Class<? extends IMFElement> publicType )
	{
		super(allHandlers, publicType);
	}

	@Override
	void fillAttributesToCopy( List<IClipboardAttributeDescriptor> attributesToCopy ) {
		// Each manual flag is added directly before its order descriptor, so each pair sits side
		// by side in the copied attribute list.
		attributesToCopy.add(LABEL_PROPERTY);
		attributesToCopy.add(VIEW_COMPONENT_PROPERTY);
		attributesToCopy.add(MANUAL_ATTRIBUTES_PROPERTY);
		attributesToCopy.add(MANUAL_ATTRIBUTE_ORDER_PROPERTY);
		attributesToCopy.add(MANUAL_FIELDS_PROPERTY);
		attributesToCopy.add(MANUAL_FIELD_ORDER_PROPERTY);
		attributesToCopy.add(MANUAL_EVENTS_PROPERTY);
		attributesToCopy.add(MANUAL_EVENT_ORDER_PROPERTY);
		attributesToCopy.add(STYLE_PROPERTY);
		attributesToCopy.add(STYLE_CLASS_PROPERTY);
	}

	@Override
	void fillChildNodeTypesMap(
			Map<String, Class<? extends IMFElement>> childNodeTypesMap ) {
		// Attribute, field and event parts are registered as child node types, so their elements
		// can be copied along with the component.
		addChildNodeType(childNodeTypesMap, ILayoutAttribute.class);
		addChildNodeType(childNodeTypesMap, ILayoutField.class);
		addChildNodeType(childNodeTypesMap, ILayoutEvent.class);
	}

	public void contribute( ClipboardElementSet.CopyInfoContributor copyInfoContributor,
			IMFElement elemToCopy, ClipboardElement clipboardElement ) {
		CellClipboardHandler.doContribute(copyInfoContributor, elemToCopy, clipboardElement);
	}

}
