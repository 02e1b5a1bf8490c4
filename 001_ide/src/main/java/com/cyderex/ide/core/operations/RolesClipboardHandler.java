/*
 * Clipboard handler and model-doc sheet provider for the roles container. IRole is its only child
 * node type, it has no name attribute, and it copies no attributes of its own. As a sheet provider
 * it reports no diagram, no nested main model and no doc sheet. Since the class is final, link
 * display always follows hasDiagram and is false.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IRole;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <code>RolesClipboardHandler</code>
 */
public final class RolesClipboardHandler extends
		UnmodifiableWithoutIdClipboardHandler implements ModelDocSheetProvider {
	/**
	 * Instantiates a new roles clipboard handler.
	 * 
	 * @param handlersMap
	 *            the handlers map
	 * @param publicType
	 *            the public type
	 */
	public RolesClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlersMap,
			Class<? extends IMFElement> publicType) {
		super(handlersMap, publicType);
	}

	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> required) {
		// The child node type is registered through the base helper, keyed into the map passed in.
		addChildNodeType(required, IRole.class);
	}

	@Override
	protected boolean hasNameAttribute() {
		return false;
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> props) {

	}

	public Collection<? extends IMFElement> getDiagramChildren(
			IMFElement viewDiagram, IMFElement element) {
		// Returns null rather than an empty collection, so callers must handle null.
		return null;
	}

	public boolean canContainOtherMainModel() {
		return false;
	}

	public boolean hasDiagram() {
		return false;
	}

	public ModelDocSheet createModelDocSheet(IMFElement model, String sheetKind,
			IModelDocContext modelDocContext, DocSheetKind docSheetKind) {
		// No doc sheet is produced for any sheet kind; callers receive null.
		return null;
	}

	public boolean showLinksInDiagram(IMFElement elem) {
		return hasDiagram();
	}

	@Override
	protected void fillCustomPublicTypes(Set<Class<? extends IMFElement>> required) {
		// Adds no public types beyond those filled by the base class.
		super.fillCustomPublicTypes(required);
	}
}
