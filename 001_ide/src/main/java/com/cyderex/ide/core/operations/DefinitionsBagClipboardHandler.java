/*
 * Clipboard handler for definitions bags. It registers no child types or attributes and refuses
 * delete, copy and cut, so a bag itself can't be moved through the clipboard. It does extend the
 * inherited custom public types with the module view, module package, content module, hybrid
 * module and action definition types.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DefinitionsBagClipboardHandler extends AbstractInteractionModelElementClipboardHandler {

	public DefinitionsBagClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlersByType,
			Class<? extends IMFElement> publicType) {
		super(clipboardHandlersByType, publicType);
	}

	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> childNodeTypesMap) {
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attrsToCopy) {
	}

	@Override
	public boolean canDelete(IMFElement elem, Set<IMFElement> selection) {
		return false;
	}

	public boolean canCopy(IMFElement elem, Set<IMFElement> selection) {
		return false;
	}

	public boolean canCut(IMFElement elem, Set<IMFElement> elems) {
		return false;
	}
	
	/**
	 * Keeps whatever the base class adds, then adds five more types. Because the target is a set,
	 * any type the base already added is not duplicated.
	 */
	@Override
    protected void fillCustomPublicTypes(Set<Class<? extends IMFElement>> customPublicTypes) {
		super.fillCustomPublicTypes(customPublicTypes);
		customPublicTypes.add(IModuleView.class);
		customPublicTypes.add(IModulePackage.class);
		customPublicTypes.add(IContentModuleDefinition.class);
		customPublicTypes.add(IHybridModuleDefinition.class);
		customPublicTypes.add(IActionDefinition.class);
    }
}
