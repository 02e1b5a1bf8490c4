/*
 * Adds a module view to the web model when a definitions bag is selected, then starts direct
 * editing through the definitions editor.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IDefinitionsBag;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.editors.DefinitionsEditorSelectionHandler;

public final class AddModuleViewAsPackageCommand
		extends AbstractAddGenericElementCommand<IModuleView> {

	public AddModuleViewAsPackageCommand(String modelId) {
		super(IModuleView.class, false, true, true, true);
	}
	
	@Override
	protected IMFElement computeParent(IMFElement selectedElement) {
		// Only a definitions bag selection gives a parent: its root element is cast to a web
		// project and that project's web model is returned. Any other selection yields null.
		if ( selectedElement instanceof IDefinitionsBag  ) {
			return ((IWebProject) selectedElement.getRootElement()).getWebModel();
		}
		return null;
	}

	@Override
	protected final boolean doCanAddTo(IMFElement targetModel) {
		return targetModel instanceof IWebModel;
	}
	
	@Override
	protected final void directEdit(IMFElement elem) {
		// The cast requires the current editor's selection handler to be a definitions editor
		// selection handler.
		DefinitionsEditorSelectionHandler definitionsEditorSelectionHandler = (DefinitionsEditorSelectionHandler) getEditor().getSelectionHandler();
		definitionsEditorSelectionHandler.directEdit(elem, getEditor());
	}
	
}
