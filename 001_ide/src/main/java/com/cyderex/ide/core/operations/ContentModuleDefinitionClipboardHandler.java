/*
 * Clipboard handler for a module definition that extends the module-definition base handler. It
 * adds the shared icon attribute and allows input and output port definitions as children. It
 * requires view components and a grid to be present. It builds its documentation sheet with the
 * same static routine the page handler uses, and finds its definitions in the project's module
 * definitions bag.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IDefinitionsBag;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.model.IOutputPortDefinition;
import com.cyderex.ide.model.IViewComponents;
import com.cyderex.ide.model.IWebProject;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ContentModuleDefinitionClipboardHandler extends
		AbstractModuleDefinitionClipboardHandler {
	public ContentModuleDefinitionClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> registry,
			Class<? extends IMFElement> elementType) {
		super(registry, elementType);
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attributes) {
		super.fillAttributesToCopy(attributes);
		// Reuses the shared icon descriptor, so icon copying behaves the same as in other handlers
		// that add ICON_PROPERTY.
		attributes.add(AbstractWebMLElementClipboardHandler.ICON_PROPERTY);
	}

	@Override
	void fillChildNodeTypesMap(
			Map<String, Class<? extends IMFElement>> childNodeTypes) {
		// Inherited child types are registered first; the port definitions are then added on top
		// of them.
		super.fillChildNodeTypesMap(childNodeTypes);
		addChildNodeType(childNodeTypes, IInputPortDefinition.class);
		addChildNodeType(childNodeTypes, IOutputPortDefinition.class);
	}

	@Override
	void fillRequiredChildNodeTypes(Set<Class<? extends IMFElement>> nodes) {
		// Keeps the inherited required types and adds view components and grid.
		super.fillRequiredChildNodeTypes(nodes);
		nodes.add(IViewComponents.class);
		nodes.add(IGrid.class);
	}

	@Override
	public final ModelDocSheet createModelDocSheet(IMFElement element,
			String baseDir, IModelDocContext modelDocContext,
			DocSheetKind docSheetKind) {
		// Delegates to PageClipboardHandler's static builder, so this element's sheet is produced
		// by the page's code path.
		return PageClipboardHandler.doCreateModelDocSheet(element, baseDir,
				modelDocContext, docSheetKind);
	}

	@Override
	protected IDefinitionsBag getDefinitionsBag(IWebProject webProject) {
		// Selects the module definitions bag rather than any other bag in the project.
		return webProject.getModuleDefinitionsBag();
	}
}
