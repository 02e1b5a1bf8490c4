/*
 * Builds the clipboard description for layout location elements. fillAttributesToCopy lists the
 * attributes to copy in a fixed order, with the subclass hook inserted after label and style.
 * fillChildNodeTypesMap registers the layout child element types that may be pasted inside. Both
 * fill methods are final, so subclasses vary only the location-specific attributes.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutFragment;
import com.cyderex.ide.model.ILayoutModule;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.util.List;
import java.util.Map;

abstract class AbstractLayoutLocationClipboardHandler extends
		UnmodifiableWithoutIdClipboardHandler {

	public AbstractLayoutLocationClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> delegates,
			Class<? extends IMFElement> publicType) {
		super(delegates, publicType);
	}

	final void fillAttributesToCopy(
			List<IClipboardAttributeDescriptor> attributesToCopy) {
		attributesToCopy.add(LABEL_PROPERTY);
		attributesToCopy.add(STYLE_PROPERTY);
		// Subclass attributes land between style and align, so the list reads: label, style, the
		// location-specific entries, then the six layout entries below.
		fillLayoutLocationAttributesToCopy(attributesToCopy);
		// Each layout entry pairs an attribute name with a display label and is tagged with the
		// LAYOUT doc type and the LAYOUT property group.
		attributesToCopy.add(new ClipboardAttributeDescriptor(
				"align", "Horizontal Align",
				WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT));
		attributesToCopy.add(new ClipboardAttributeDescriptor(
				"valign", "Vertical Align",
				WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT));
		attributesToCopy.add(new ClipboardAttributeDescriptor(
				"width", "Width", WebMLDocAttributeType.LAYOUT,
				WebMLPropertyGroup.LAYOUT));
		attributesToCopy.add(new ClipboardAttributeDescriptor(
				"height", "Height", WebMLDocAttributeType.LAYOUT,
				WebMLPropertyGroup.LAYOUT));
		attributesToCopy.add(new ClipboardAttributeDescriptor(
				"padding", "Padding",
				WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT));
		attributesToCopy.add(new ClipboardAttributeDescriptor(
				"cssStyle", "CSS Style",
				WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT));
	}

	abstract void fillLayoutLocationAttributesToCopy(
			List<IClipboardAttributeDescriptor> attributesToCopy);

	final void fillChildNodeTypesMap(
			Map<String, Class<? extends IMFElement>> childNodeTypes) {
		// These seven child types are registered for every subclass, since this method is final
		// and takes no subclass input.
		addChildNodeType(childNodeTypes, ILayoutComponent.class);
		addChildNodeType(childNodeTypes, ILayoutModule.class);
		addChildNodeType(childNodeTypes, ILayoutAttribute.class);
		addChildNodeType(childNodeTypes, ILayoutField.class);
		addChildNodeType(childNodeTypes, ILayoutEvent.class);
		addChildNodeType(childNodeTypes, ISubPage.class);
		addChildNodeType(childNodeTypes, ILayoutFragment.class);
	}
}
