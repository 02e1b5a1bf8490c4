/*
 * Adds a property to the selected model element, but only where the element's kind, its deployment
 * setting and its protection allow it. calculateEnabled applies the exclusions in order and leaves
 * the final decision to the enterprise UI; run wraps the insertion in a command on the workbench
 * part's command stack.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.ICookieStorageProvider;
import com.cyderex.ide.model.IDataServiceRestriction;
import com.cyderex.ide.model.IDataServices;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDefinitionsBag;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IModuleDefinitionContainer;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IRestrictionCondition;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.IServiceClass;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.IServiceMethod;
import com.cyderex.ide.model.IServiceRole;
import com.cyderex.ide.model.IUserServiceOperation;
import com.cyderex.ide.model.IUserServices;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddGenericElementCommand;
import com.cyderex.ide.ui.enterprise.EnterpriseUI;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

public final class AddPropertyAction extends AbstractGridAction {

	public AddPropertyAction(IWorkbenchPart workbenchPart) {
		super(workbenchPart);
		setText("Add Property");
		setToolTipText(getText());
		setImageDescriptor(WebMLImages.ADD_PROPERTY.getDescriptor());
	}

	protected final boolean calculateEnabled() {
		// A selection that resolves to no model element disables the action.
		IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
		// Properties and structural containers such as generalizations and definition bags never
		// take properties.
		boolean test = model != null && !(model instanceof IProperty) && !(model instanceof IGeneralization) && !(model instanceof IGenericModuleDefinition)
				&& !(model instanceof IModuleDefinitionContainer) && !(model instanceof IDefinitionsBag);
		if (!test)
			return false;

		// Service definition elements are excluded whatever their state.
		if ((model instanceof IDataServices) ||
				(model instanceof IUserServices) ||
				(model instanceof IServiceClass) ||
				(model instanceof IServiceRole) ||
				(model instanceof IServiceMethod) ||
				(model instanceof IUserServiceOperation) ||
				(model instanceof IDataServiceRestriction) ||
				(model instanceof IRestrictionCondition)) {
			return false;
		}

		if ((model instanceof IWebProject) ||
				(model instanceof IDatabase) ||
				(model instanceof ISMTPServer) ||
				(model instanceof ICookieStorageProvider) ||
				(model instanceof IServiceDataProvider)) {
			// For these kinds, a non-empty @localDeploy attribute on the model's root disables the
			// action; an absent or empty value leaves it enabled.
			if (!Strings.isNullOrEmpty(model.getRootElement().valueOf("@localDeploy"))) {
				return false;
			}
		}

		// Databases whose @id is listed as unchangeable cannot receive new properties.
		if (model instanceof IDatabase &&
				WebMLElementHelper.getUnchangeableIds().contains(model.valueOf("@id"))) {
			return false;
		}

		// Parts of the system model are never edited here.
		if (DomainModelHelper.isSystemModelPart(model)) {
			return false;
		}

		// All local checks passed; the enterprise UI may still refuse for this action class and
		// element.
		return EnterpriseUI.getDefault().calculateEnabledAction(getClass(), model);
	}

	public void run() {
		// The target is read from the current selection again rather than taken from
		// calculateEnabled.
		IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
		AddGenericElementCommand cmd = new AddGenericElementCommand(model, IProperty.class);
		// In a graph editor the command is bound to that editor; in any other part it goes to
		// updateEditPartViewer instead.
		if (getWorkbenchPart() instanceof MFGraphEditor) {
			cmd.setEditor((MFGraphEditor) getWorkbenchPart());
		} else {
			updateEditPartViewer(cmd);
		}
		// Running through the part's command stack keeps the addition undoable.
		getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
	}
}
