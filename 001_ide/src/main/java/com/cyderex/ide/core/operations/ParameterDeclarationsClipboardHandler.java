/*
 * Clipboard and model-doc handler for the container of parameter declarations. Its only registered
 * child node type is the parameter declaration, and it copies no attributes of its own. It reports
 * no name attribute and no diagram, and it cannot contain another main model. The diagram and
 * doc-sheet queries answer with false or null for every input.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IParameterDeclaration;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ParameterDeclarationsClipboardHandler extends UnmodifiableWithoutIdClipboardHandler 
	implements ModelDocSheetProvider {

	public ParameterDeclarationsClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> dryHandlerMap,
			Class<? extends IMFElement> publicType) {
		super(dryHandlerMap, publicType);
	}

	@Override
	protected boolean hasNameAttribute() {
		return false;
	}

	@Override
	public boolean hasDiagram() {
		return false;
	}
	
	/**
	 * Delegates to hasDiagram, so while that returns false, links are not shown for any element.
	 */
	@Override
	public boolean showLinksInDiagram(IMFElement elem) {
		return this.hasDiagram();
	}
	
	@Override
	public Collection<? extends IMFElement> getDiagramChildren(
			IMFElement rootElem, IMFElement elem) {
		// Returns null, not an empty collection, for every root and element.
		return null;
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attributes) {
		// does nothing
	}

	@Override
	void fillChildNodeTypesMap(
			Map<String, Class<? extends IMFElement>> childNodeTypesMap) {
		this.addChildNodeType(childNodeTypesMap, IParameterDeclaration.class);
	}

	/**
	 * Only delegates, so the custom public types are exactly those the superclass adds.
	 */
	@Override
	protected void fillCustomPublicTypes(Set<Class<? extends IMFElement>> customPublicTypes) {
		//get the custom public types from the super class
		super.fillCustomPublicTypes(customPublicTypes);
	}

	@Override
	public boolean canContainOtherMainModel() {
		return false;
	}

	/**
	 * Returns null for every sheet kind, so this provider supplies no documentation sheet.
	 */
	@Override
	public ModelDocSheet createModelDocSheet(IMFElement rootElem, String relativeFilePath, IModelDocContext context,
			DocSheetKind docSheetKind) {
		// do nothing
		return null;
	}
}
