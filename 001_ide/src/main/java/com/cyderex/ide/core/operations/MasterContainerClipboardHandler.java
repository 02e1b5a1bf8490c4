/*
 * Clipboard handler for master containers built on the container handler. It adds the style
 * property, requires a view-components child, blocks pasting under a target that already holds a
 * master container when the context is a WRClipboardContext, and reuses the page handler's model
 * documentation sheet.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IViewComponents;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

public final class MasterContainerClipboardHandler extends
		AbstractContainerClipboardHandler {
	
	public MasterContainerClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}
	
	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> list) {
		// Calling super first keeps the container's attributes; style is appended after them.
		super.fillAttributesToCopy(list);
		list.add(STYLE_PROPERTY);
	}
	
	@Override
	void fillRequiredChildNodeTypes(
			Set<Class<? extends IMFElement>> set) {
		// Calling super first keeps the container's required child types; the view-components type
		// is added on top.
		super.fillRequiredChildNodeTypes(set);
		set.add(IViewComponents.class);
	}
	
	@Override
	public final Pair<IMFElement, IMFElement> getElementToPaste(Element copy,
			ClipboardContext clipboardContext, String pathToUnit,
			IMFElement targetElem, String parentId,
			IProgressMonitor monitor) {
		// With a WRClipboardContext, a target that already has a MasterContainer child yields
		// null, so nothing is pasted; every other case goes to the base paste logic.
		if ((clipboardContext instanceof WRClipboardContext)
				&& (targetElem.selectSingleElement("MasterContainer") != null))
			return null;
		else
			return super.getElementToPaste(copy, clipboardContext, pathToUnit,
					targetElem, parentId, monitor);
	}
	
	@Override
	public final ModelDocSheet createModelDocSheet(IMFElement model,
			String id, IModelDocContext modelDocContext,
			DocSheetKind sheetKind) {
		// Documentation sheets are built with the page handler's static helper.
		return PageClipboardHandler.doCreateModelDocSheet(model, id,
				modelDocContext, sheetKind);
	}
	
}
