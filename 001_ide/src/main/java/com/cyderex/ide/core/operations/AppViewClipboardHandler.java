/*
 * Clipboard handler for app views that refuses both delete and cut, copies only the style
 * property, and adds generic system events to the parent's custom public types. It adds no child
 * node type mappings.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IGenericSystemEvent;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppViewClipboardHandler extends AbstractInteractionModelViewClipboardHandler {
	
	public AppViewClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}
	
	/**
	 * Returns false whatever the element and selection, so this handler never allows an app view
	 * to be deleted.
	 */
	@Override
	public boolean canDelete(IMFElement elem, Set<IMFElement> selection) {
		return false;
	}
	
	public boolean canCut(IMFElement elem, Set<IMFElement> elems) {
		return false;
	}
	
	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> list) {
		// The parent's version is not called, so style is the only attribute this method adds.
		list.add(STYLE_PROPERTY);
	}
	
	@Override
	protected void fillCustomPublicTypes(Set<Class<? extends IMFElement>> types) {
		super.fillCustomPublicTypes(types);
		types.add(IGenericSystemEvent.class);
	}
	
	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> map) { }
	
}
