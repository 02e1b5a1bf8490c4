/*
 * Undoable command that adds a domain class under the single selected container. The class is
 * placed at the snapped location, given the first free id and a default name, and seeded with an
 * integer key attribute named oid. Execute stores the parent and the new class in fields, and undo
 * and redo reuse them. The notify hooks are empty extension points, called before each operation
 * session ends.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainClassContainer;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.model.domain.SpecialBehavior;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public class AddDomainClassCommand extends SelectionCommand {

	private IDomainClass newElement;
	private IMFElement parent;

	public AddDomainClassCommand(String modelId) {
		super(modelId);
	}

	@Override
	public final boolean canExecute() {
		// Execution is allowed only with exactly one selected element. That element must be a
		// domain class container that is not part of the system model.
		if (getSelection() != null && getSelection().size()==1) {
			IMFElement parent = getSingleSelectedModel();
			if (!(parent instanceof IDomainClassContainer)) {
				return false;
			} else if (DomainModelHelper.isSystemModelPart(parent)) {
				return false;
			}
			return true;
		} else
			return false;
	}

	@Override
	public final void execute() {
		parent = getSingleSelectedModel();
		// The root element is taken from the parent so the model file and project can be resolved
		// from it.
		setRootElement(parent);
		IFile modelFile = MFPlugin.getDefault().getFile(getRootElement());
		IProject project=modelFile!=null?modelFile.getProject():null;
		String parentId=MFElementHelper.getParentId(parent);
		
		newElement = createElement(IDomainClass.class, getModelId());
		setLocation(newElement, "gr:x", "gr:y");
		IMFIdProvider.FirstFreeId freeId = parent.getRootElement().getIdProvider()
				.getFirstFreeId(parentId, IDomainClass.class, null, true);
		setAttribute(newElement, "id", freeId.idValue);
		WebMLElementHelper.setDefaultName(newElement, freeId);
		
		// A project with any of these natures gets a persistent class. Otherwise no duration
		// attribute is set.
		if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataServiceNature") ||
				ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature") ||
				ProjectNatures.hasNature(project, "com.cyderex.ide.wrprojectnature") ||
				ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature") ||
				ProjectNatures.hasNature(project, "com.cyderex.ide.DataModelNature") ||
				ProjectNatures.hasNature(project, "com.cyderex.ide.WebModelNature") ||
				ProjectNatures.hasNature(project, "com.cyderex.ide.ModuleNature") ||
				ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature")){
			setAttribute(newElement, "duration", "persistent");
		}
		
		addChild(newElement, parent, null);
		IAttribute a_oid = createElement(IAttribute.class, getModelId());
		// Ids for the oid attribute are sought under the new class's id, so the class id must be
		// set first.
		freeId = newElement.getRootElement().getIdProvider().getFirstFreeId(newElement.valueOf("@id"), IAttribute.class, null, true);
		setAttribute(a_oid, "id", freeId.idValue);
		setAttribute(a_oid, "key", "true");
		setAttribute(a_oid, "name", "oid");
		setAttribute(a_oid, "type", "integer");
		addChild(a_oid, newElement, null);
		// In mobile projects the oid is further marked with the implicit-oid special behaviour.
		if ( ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature") ) {
			setAttribute(a_oid, "specialBehavior", SpecialBehavior.IMPLICIT_OID.getAttributeValue());
		}

		// The hook runs before the session ends, so contents it adds join this command's
		// operation.
		notifyExecute(newElement);
		endOperationSession();
		setLabel("Add "+WebMLElementLabelProvider.INSTANCE.getText(newElement));
		directEdit(newElement);
	}

	@Override
	public final void undo() {
		delete(newElement);
		notifyUndo();
		endOperationSession();
		select(parent);
	}

	@Override
	public final void redo() {
		// Redo re-adds only the class object; the oid attribute is not re-added on its own.
		addChild(newElement, parent, null);
		notifyRedo();
		endOperationSession();
		select(newElement);
	}
		
	/**
	 * This returns null until execute has run.
	 */
	public IDomainClass getNewDomainClass() {
		return newElement;
	}
	
	/**
	 * Callback to create the contents of the newly created Domain Class.
	 */
	protected void notifyExecute(IDomainClass newElement) {
		
	}
	
	protected void notifyUndo() {
		
	}
	
	protected void notifyRedo() {
		
	}
	
}
