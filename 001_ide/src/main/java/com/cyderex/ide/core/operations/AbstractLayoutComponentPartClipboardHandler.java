/*
 * Clipboard handler base for the parts of a layout component. Each handler is bound to one
 * LayoutComponentPartType, and the constructor checks that the part type agrees with the handler's
 * public type. The copied attributes follow a fixed order, with a subclass hook placed in the
 * middle. Parts inside a layout component can be deleted or cut only when that component's manual
 * flag for this part type is true.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.LayoutComponentPartType;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.util.List;
import java.util.Map;
import java.util.Set;

abstract class AbstractLayoutComponentPartClipboardHandler extends
		ModifiableWithoutIdClipboardHandler {

	/**
	 * Shared descriptors that copy the componentId and panelId references under the layout group.
	 */
	private static final IClipboardAttributeDescriptor VIEW_COMPONENT_PROPERTY =
		new ClipboardIdRefsAttributeDescriptor("componentId",
				"Component", false,
				WebMLDocAttributeType.LAYOUT,
				WebMLPropertyGroup.LAYOUT);
	
	private static final IClipboardAttributeDescriptor PANEL_PROPERTY =
		new ClipboardIdRefsAttributeDescriptor("panelId",
				"Panel", false,
				WebMLDocAttributeType.LAYOUT,
				WebMLPropertyGroup.LAYOUT);

	/**
	 * Supplies the reference attribute name, the label, the manual-flag attribute name and the
	 * expected public type.
	 */
	protected final LayoutComponentPartType elementType;

	public AbstractLayoutComponentPartClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType,
			LayoutComponentPartType elementType) {
		super(handlers, publicType);
		this.elementType = elementType;
		// A mismatch between publicType and the part type's public type throws
		// IllegalArgumentException, so the handler cannot be built for the wrong part.
		Preconditions.checkArgument(publicType == elementType.elementPublicType);
	}
	
	/**
	 * The attribute name comes from the part type, and the label adds " Id" to the part label; for
	 * example, a label of Cell gives Cell Id.
	 */
	final ClipboardLayoutDirtyIdRefsAttributeDescriptor createIdReferenceAttributeDescriptor() {
		return new ClipboardLayoutDirtyIdRefsAttributeDescriptor(
				elementType.referenceAttributeName,
				elementType.label + " Id",
				WebMLDocAttributeType.LAYOUT,
				WebMLPropertyGroup.LAYOUT);
	}

	/**
	 * No child node types are registered.
	 */
	@Override
	final void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> map) {
	}

	@Override
	final void fillAttributesToCopy(List<IClipboardAttributeDescriptor> list) {
		list.add(LABEL_PROPERTY);

		list.add(VIEW_COMPONENT_PROPERTY);
		list.add(PANEL_PROPERTY);

		doFillAttributesToCopy(list);
		list.add(Preconditions.checkNotNull(createIdReferenceAttributeDescriptor()));
		list.add(new ClipboardAttributeDescriptor("mode", "Mode",
				WebMLDocAttributeType.LAYOUT,
				WebMLPropertyGroup.LAYOUT));
		list.add(STYLE_PROPERTY);
		list.add(STYLE_CLASS_PROPERTY);
	}

	/**
	 * The default adds nothing.
	 */
	protected void doFillAttributesToCopy(List<IClipboardAttributeDescriptor> list) {
	}

	@Override
	public final boolean canDelete(IMFElement elem,
			Set<IMFElement> selection) {
		IMFElement parent = elem.getParentElement();
		if (!(parent instanceof ILayoutComponent)) {
			return true;
		}
		ILayoutComponent layoutComponent = (ILayoutComponent) parent;
		return "true".equals(layoutComponent.valueOf("@" + elementType.manualAttributeName));
	}

	/**
	 * Cutting follows the same rule as deleting.
	 */
	public final boolean canCut(IMFElement elem,
			Set<IMFElement> elems) {
		return canDelete(elem, elems);
	}
	
	public final void contribute(
			ClipboardElementSet.CopyInfoContributor copyInfoContributor,
			IMFElement elem, ClipboardElement clipboardElement) {
		CellClipboardHandler.doContribute(copyInfoContributor, elem, clipboardElement);
	}

}
