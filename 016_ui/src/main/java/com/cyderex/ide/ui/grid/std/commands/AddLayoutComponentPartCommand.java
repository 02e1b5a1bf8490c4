/*
 * Adds a layout item that refers to one part of a view component or of another view element. The
 * constructor records the owner's id and the part details. createLayoutElement builds an element
 * of the given public type from them, setting a componentId or a panelId, the part id under a
 * caller-chosen attribute name, and the mode.
 */
package com.cyderex.ide.ui.grid.std.commands;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.ILayoutComponentPart;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IWebMLElement;

public final class AddLayoutComponentPartCommand<E extends IWebMLElement> extends AbstractAddLayoutPlacebleItemCommand<E, ILayoutComponentPart> {

	final private String componentId;
	final private String panelId;
	final private String mode;
	final private String subElemId;
	final private String attrName;
	final private Class<? extends IMFElement> publicType;

	public AddLayoutComponentPartCommand(IMFElement parent, IMFElement nextSibling, 
			IMFElement viewElement, String subElemId, String mode, String attrName, Class<? extends IMFElement> publicType) {
		// No source object is passed, so createLayoutElement works only from the fields captured
		// here.
		super(parent, nextSibling, null);
		// Exactly one of componentId and panelId is set, both read from the element's @id. An
		// IViewComponent fills componentId, and any other element fills panelId.
		if (viewElement instanceof IViewComponent) {
			this.componentId = viewElement.valueOf("@id");
			this.panelId = null;
		} else {
			this.componentId = null;
			this.panelId = viewElement.valueOf("@id");;
		}
		
		this.mode = mode;
		this.subElemId = subElemId;
		this.attrName = attrName;
		this.publicType = publicType;
	}

	@Override
	ILayoutComponentPart createLayoutElement(E source, IMFElement parent, IMFRootElement rootElement) {
		MFElement newLayoutSubElem = WebMLElementHelper.createElement(publicType, parent, getRootElement(), false, false);
		if (componentId != null) {
			newLayoutSubElem.setAttribute("componentId", componentId);
		} else if (panelId != null) {
			newLayoutSubElem.setAttribute("panelId", panelId);
		}
		newLayoutSubElem.setAttribute(attrName, subElemId);
		newLayoutSubElem.setAttribute("mode", mode);
		// The cast succeeds only when publicType yields an ILayoutComponentPart.
		return (ILayoutComponentPart) newLayoutSubElem;
	}
	
}
