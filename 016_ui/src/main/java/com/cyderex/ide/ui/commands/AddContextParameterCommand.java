/*
 * Undoable command that adds a context parameter to a web model, then starts a direct edit on it.
 * The parameter gets the first free id, a name built from that id's index, and the type string.
 * The parameter is kept in a field so redo re-adds the same object. Undo deletes it and selects
 * the element that was selected when the command was built.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public final class AddContextParameterCommand extends AbstractMFCommand {

	private IWebModel webModel;

	private IContextParameter newParam;

	private IMFElement selectedElement;
	
	public AddContextParameterCommand(IWebModel webModel, IMFElement selectedElement) {
		super(webModel);
		this.webModel=webModel;
		this.selectedElement=selectedElement;
	}

	@Override
	public final void execute() {
		String parentId=MFElementHelper.getParentId(webModel);
		newParam = createElement(IContextParameter.class, getModelId());
		
		// The name is "CtxParam" plus the returned index, so an index of 3 gives CtxParam3.
		IMFIdProvider.FirstFreeId freeId=webModel.getRootElement().getIdProvider().getFirstFreeId(parentId, IContextParameter.class, null, true);
		setAttribute(newParam, "id", freeId.idValue);
		setAttribute(newParam, "name", "CtxParam"+freeId.idIndex);
		setAttribute(newParam, "type", "string");
		addChild(newParam, webModel, null);
		// The model changes are closed as one operation before the label is set and direct edit
		// starts.
		endOperationSession();
		setLabel("Add "+WebMLElementLabelProvider.INSTANCE.getText(newParam));
		directEdit(newParam);
	}

	@Override
	public final void undo() {
		delete(newParam);
		endOperationSession();
		select(selectedElement);
	}

	@Override
	public final void redo() {
		// Redo reuses the parameter from execute, so its id and name are not recomputed.
		addChild(newParam, webModel, null);
		endOperationSession();
		select(newParam);
	}

}
