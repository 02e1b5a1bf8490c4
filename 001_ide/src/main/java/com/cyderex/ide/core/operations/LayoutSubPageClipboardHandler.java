/*
 * Clipboard handler for layout sub-page elements. It copies the label and a page-id reference,
 * declares no child node types, and hands copy-info contribution to the cell handler.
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

public final class LayoutSubPageClipboardHandler extends
		ModifiableWithoutIdClipboardHandler {
	
	public LayoutSubPageClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}
	
	/**
	 * Not supported
	 */
	@Override
	void fillChildNodeTypesMap(
			Map<String, Class<? extends IMFElement>> map) {
	}
	
	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> list) {
		list.add(LABEL_PROPERTY);
		// pageId is copied as an id-reference attribute labelled Page; the boolean flag is true
		// here, while the links reference in the link sequence handler passes false.
		list.add(new ClipboardIdRefsAttributeDescriptor("pageId", "Page",
				true, WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT));
	}
	
	public void contribute(ClipboardElementSet.CopyInfoContributor copyInfoContributor,
			IMFElement elem, ClipboardElement clipboardElement) {
		// Reuses the cell handler's static contribution routine for sub-page elements.
		CellClipboardHandler.doContribute(copyInfoContributor, elem,
				clipboardElement);
	}
}
