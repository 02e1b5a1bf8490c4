/*
 * Base for commands that add a child to module packaging, with id, default name and direct edit on
 * and no location. A module package may only go into a module definition container; any other type
 * needs a generic modularization element container. When the selection is a definitions bag and
 * the type is not a module package, the top-level module definitions container is fetched or
 * created there, and its creation is recorded in the command's operations. Direct edit goes
 * through the definitions editor's selection handler.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.core.operations.DefinitionsBagPostUpdateStrategy;
import com.cyderex.ide.model.IDefinitionsBag;
import com.cyderex.ide.model.IGenericModularizationElementContainer;
import com.cyderex.ide.model.IModuleDefinitionContainer;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.editors.DefinitionsEditorSelectionHandler;

public abstract class AbstractAddModulePackageChildCommand<E extends IWebMLElement>
		extends AbstractAddGenericElementCommand<E> {

	public AbstractAddModulePackageChildCommand(
			Class<? extends E> publicType, String modelId) {
		// modelId is not passed on; the base always uses "webml".
		super(publicType, false, true, true, true);
	}
	
	@Override
	protected IMFElement getOrCreateParent(IMFElement selectedElement,
			RedoUndoOperations operations) {
		if (IModulePackage.class != getPublicType() && selectedElement instanceof IDefinitionsBag) {
			return DefinitionsBagPostUpdateStrategy
					.getOrCreateTopLevelGenericModuleDefinitionsContainer((IDefinitionsBag)selectedElement,
							operations);
		}
		return super.getOrCreateParent(selectedElement, operations);
	}

	@Override
	protected final boolean doCanAddTo(IMFElement targetModel) {
		if (IModulePackage.class == getPublicType()) {
			return (targetModel instanceof IModuleDefinitionContainer);
		}
		if (targetModel instanceof IGenericModularizationElementContainer) {
			return true;
		}
		return false;
	}
	
	/**
	 * Casts the editor's selection handler to DefinitionsEditorSelectionHandler, so any other
	 * handler type throws ClassCastException.
	 */
	protected void directEdit(final IMFElement elem) {
		DefinitionsEditorSelectionHandler definitionsEditorSelectionHandler = (DefinitionsEditorSelectionHandler) getEditor()
		.getSelectionHandler();
		definitionsEditorSelectionHandler.directEdit(elem, getEditor());
	}
	
}
