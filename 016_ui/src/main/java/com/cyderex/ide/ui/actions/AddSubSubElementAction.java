/*
 * Adds a nested element of one sub plugin type beneath a selected sub unit or sub event.
 * Enablement looks up the selection's own sub plugin type from its name path in the project's unit
 * model. That type must be the configured parent type. run then builds an AddSubElementCommand and
 * executes it on the editor's command stack.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.ISubEvent;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.ui.commands.units.AddSubElementCommand;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IAssociationRoleCondition;
import com.cyderex.ide.units.core.ISubPluginType;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

public final class AddSubSubElementAction extends LazySelectionAction {

	private final ISubPluginType<?, ?, ?, ?> fSubSubType;
	private final ISubPluginType<?, ?, ?, ?> fParentSubType;

	public AddSubSubElementAction(IWorkbenchPart part, ISubPluginType<?, ?, ?, ?> subSubType,
			ISubPluginType<?, ?, ?, ?> parentSubType) {
		super(part);
		this.fSubSubType = subSubType;
		this.fParentSubType = parentSubType;
		String label = subSubType.getLabel();
		// Association role conditions get a fixed label in place of the type's own, so the text
		// reads Add Association Role Condition.
		if(subSubType instanceof IAssociationRoleCondition){
			label = "Association Role Condition";
		}
		label = "Add " + label;
		setText(label);
		setDescription(label);
		setImageDescriptor(subSubType.getIconDescriptor());
	}

	protected final boolean calculateEnabled() {
		IMFElement elem = SelectionHelper.getModelElement(getSelection(), true);
		if (!(elem instanceof ISubUnit || elem instanceof ISubEvent))
			return false;
		IFile modelFile = MFPlugin.getDefault().getFile(elem.getRootElement());
		IProject project = modelFile != null ? modelFile.getProject() : null;
		// The lookup below needs both a project and a supported components type; if either is
		// missing, the action is disabled.
		if(project == null)
			return false;
		ComponentsProjectType type = ComponentsProjectType.getSupportedType(project);
		if (type == null)
			return false;
		String path = UnitHelper.getNamePath(elem);
		// An element without a name path cannot be matched to a sub plugin type; null and empty
		// both disable the action.
		if (Strings.isNullOrEmpty(path))
			return false;
		ISubPluginType<?, ?, ?, ?> subType = UnitsPlugin.getUnitModel(type).getSubPluginTypeByNamePath(path,
				MFPlugin.getDefault().getReferencedProjects(elem.getRootElement()));
		// Reference comparison: the type found across the model's referenced projects must be the
		// same instance as fParentSubType.
		if (subType != fParentSubType)
			return false;

		if(!UnitHelper.canBeAdded(fSubSubType, elem)){
			return false;
		}
		
		return true;
	}

	public void run() {
		AddSubElementCommand cmd = new AddSubElementCommand(SelectionHelper.getModelElement(getSelection(), true),
				fSubSubType);
		cmd.setEditor((MFGraphEditor) getWorkbenchPart());
		getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
	}

}
