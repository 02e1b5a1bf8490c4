/*
 * Copies a layout module's label, module reference and style settings. It registers no child types
 * and routes copy-info contribution through CellClipboardHandler.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.util.List;
import java.util.Map;

public final class LayoutModuleClipboardHandler
		extends ModifiableWithoutIdClipboardHandler
{

	public LayoutModuleClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> allHandlers,
			Class<? extends IMFElement> publicType )
	{
		super(allHandlers, publicType);
	}

	@Override
	void fillAttributesToCopy( List<IClipboardAttributeDescriptor> attributesToCopy ) {
		attributesToCopy.add(LABEL_PROPERTY);
		// Unlike the component handler's shared constant, this moduleId reference descriptor is
		// built anew on each call to fillAttributesToCopy.
		attributesToCopy.add(new ClipboardIdRefsAttributeDescriptor(
				"moduleId",
				"Module",
				true,
				WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT));
		attributesToCopy.add(STYLE_PROPERTY);
		attributesToCopy.add(STYLE_CLASS_PROPERTY);
	}

	/**
	 * Empty body: module elements contribute no child node types to the copy.
	 */
	@Override
	void fillChildNodeTypesMap(
			Map<String, Class<? extends IMFElement>> childNodeTypesMap ) {
	}

	/**
	 * Same delegation as the component and fragment handlers.
	 */
	public void contribute( ClipboardElementSet.CopyInfoContributor copyInfoContributor,
			IMFElement elemToCopy, ClipboardElement clipboardElement ) {
		CellClipboardHandler.doContribute(copyInfoContributor, elemToCopy, clipboardElement);
	}

}
