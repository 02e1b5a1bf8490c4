/*
 * Adds the single master container allowed under a selected master-container holder. canExecute
 * enables the command only for exactly one selected holder that has no MasterContainer child yet,
 * and not while the definitions editor treats a module definition container as its root model.
 * execute places the container at the adjusted drop location and gives it the first free id within
 * the parent plus a numbered name. It then attaches an empty view components child. Undo removes
 * the container and reselects the parent, and redo re-attaches the same instance.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IMasterContainerContainer;
import com.cyderex.ide.model.IViewComponents;
import com.cyderex.ide.ui.editors.DefinitionsEditorSelectionHandler;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.draw2d.geometry.Point;

public final class AddMasterContainerCommand extends SelectionCommand {

	private IMFElement parent;

	private IMasterContainer newPage;

	public AddMasterContainerCommand(String modelId) {
		super(modelId);
	}

	/*
	 * (non Javadoc)
	 * 
	 * @see org.eclipse.gef.commands.Command#canExecute()
	 */
	@Override
	public final boolean canExecute() {
		IMFElement model = getSingleSelectedModel();
		if (getSelection() == null || getSelection().size() != 1) {
			return false;
		}
		if (model instanceof IMasterContainerContainer) {
			if(DefinitionsEditorSelectionHandler.isModuleDefinitionContainerAsRootModel()) {
				return false;
			}
			// An existing MasterContainer child disables the command, which keeps at most one per
			// holder.
			if( model.selectSingleElement("MasterContainer") == null ) {
				return true;
			}
		}
		return false;
	}

	/*
	 * (non Javadoc)
	 * 
	 * @see org.eclipse.gef.commands.Command#execute()
	 */
	@Override
	public final void execute() {
		parent = getSingleSelectedModel();
		setRootElement(parent);
		newPage = createElement(
				IMasterContainer.class, getModelId());

		Point location = getLocation();
		if (location != null) {
			// The location is adjusted against the new container and its parent before it is
			// stored back, so the stored position already reflects the helper's change.
			WebMLElementCommandHelper.updateLocation(location, newPage, parent);
			setLocation(location);
		}

		// Stores the command location on the container under the gr:x and gr:y attribute names.
		setLocation(newPage, "gr:x", "gr:y");

		IMFIdProvider.FirstFreeId firstFreeId = parent.getRootElement().getIdProvider()
				.getFirstFreeId(parent.valueOf("@id"), IMasterContainer.class, null, true);
		setAttribute(newPage, "id", firstFreeId.idValue);
		// For example, free index 1 gives the name "MasterContainer 1".
		setAttribute(newPage, "name", "MasterContainer " + firstFreeId.idIndex);
		addChild(newPage, parent, null);
		// The view components child is added after the container is attached, so it is created
		// under an element already in the model.
		addChild(createElement(IViewComponents.class, getModelId()), newPage, null);

		endOperationSession();
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newPage));
		directEdit(newPage);
	}

	/*
	 * (non Javadoc)
	 * 
	 * @see org.eclipse.gef.commands.Command#undo()
	 */
	@Override
	public final void undo() {
		delete(newPage);
		endOperationSession();
		select(parent);
	}

	/*
	 * (non Javadoc)
	 * 
	 * @see org.eclipse.gef.commands.Command#redo()
	 */
	@Override
	public final void redo() {
		addChild(newPage, parent, null);
		endOperationSession();
		select(newPage);
	}

}
