/*
 * Adds a package under a single selected domain model or package, giving it the first free id and
 * a matching default name, then starts direct editing. Undo and redo remove and re-add the same
 * package, moving the selection between parent and package.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public final class AddPackageCommand extends SelectionCommand {

	private IPackage newPackage;
	private IMFElement parent;

	public AddPackageCommand(String modelId) {
		super(modelId);
	}
	
	public final boolean canExecute() {
		// Exactly one element must be selected, and it must be a domain model or a package.
		// Packages that belong to the system model are refused.
		if (getSelection() != null && getSelection().size() == 1) {
			IMFElement singleSelectedModel = getSingleSelectedModel();
			if (!(singleSelectedModel instanceof IDomainModel)
					&& !(singleSelectedModel instanceof IPackage)) {
				return false;
			}
			if (DomainModelHelper.isSystemModelPart(singleSelectedModel)) {
				return false;
			}
			return true;
		}
		return false;
	}

	public final void execute() {
		// The parent is kept in a field because undo and redo need it after the selection has
		// changed.
		parent = getSingleSelectedModel();
		setRootElement(parent);
		newPackage = createElement(IPackage.class, getModelId());
		setLocation(newPackage, "gr:x", "gr:y"); //$NON-NLS-1$ //$NON-NLS-2$
		String parentId = MFElementHelper.getParentId(parent);
		// The first free package id is looked up under the parent's id, and its index also forms
		// the name; for example, an index of 3 gives the name package3.
		IMFIdProvider.FirstFreeId firstFreeId = parent.getRootElement().getIdProvider()
				.getFirstFreeId(parentId, IPackage.class, null, true);
		setAttribute(newPackage, "id", firstFreeId.idValue); //$NON-NLS-1$
		setAttribute(newPackage, "name", "package" + firstFreeId.idIndex); //$NON-NLS-1$ //$NON-NLS-2$
		addChild(newPackage, parent, null);
		endOperationSession();
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newPackage)); //$NON-NLS-1$
		directEdit(newPackage);
	}

	public final void undo() {
		delete(newPackage);
		endOperationSession();
		select(parent);
	}

	public final void redo() {
		addChild(newPackage, parent, null);
		endOperationSession();
		select(newPackage);
	}
}
