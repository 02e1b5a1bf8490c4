/*
 * Limits copying of a layout fragment to its type attribute and its style class. It registers no
 * child node types and delegates copy-info contribution to CellClipboardHandler's shared routine.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.util.List;
import java.util.Map;

/**
 * This handler defines attributes to be copied/pasted for the new Layout
 * schema.
 */
public final class LayoutFragmentClipboardHandler
		extends ModifiableWithoutIdClipboardHandler
{

	/**
	 * Describes the plain "type" attribute, filed under the layout documentation type and property
	 * group.
	 */
	public static final IClipboardAttributeDescriptor TYPE_PROPERTY = new ClipboardAttributeDescriptor(
			"type",
			"Type",
			WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT);

	public LayoutFragmentClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> allHandlers,
			Class<? extends IMFElement> publicType )
	{
		super(allHandlers, publicType);
	}

	@Override
	void fillAttributesToCopy( List<IClipboardAttributeDescriptor> attributesToCopy ) {
		attributesToCopy.add(TYPE_PROPERTY);
		attributesToCopy.add(STYLE_CLASS_PROPERTY);
	}

	/**
	 * Left empty, so no child element types are registered for fragments.
	 */
	@Override
	void fillChildNodeTypesMap(
			Map<String, Class<? extends IMFElement>> childNodeTypesMap ) {
		
	}

	/**
	 * Reuses the cell handler's contribution logic, the same call the component and module
	 * handlers make.
	 */
	public void contribute( ClipboardElementSet.CopyInfoContributor copyInfoContributor,
			IMFElement elemToCopy, ClipboardElement clipboardElement ) {
		CellClipboardHandler.doContribute(copyInfoContributor, elemToCopy, clipboardElement);
	}

}
