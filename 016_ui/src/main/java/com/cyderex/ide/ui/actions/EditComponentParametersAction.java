/*
 * Opens a dialog to edit the parameter sub-units of one selected plugin component and records the
 * changes as an undoable command. computeEditUnitParametersDialogInput drives both enablement and
 * run. It resolves the selected edit part's model to an IPluginComponent, looks up the component's
 * top plugin type for the project's components type, and picks the first sub-plugin type whose
 * element name contains "Parameter". run shows EditSubUnitsDialog with that input and collects the
 * returned EditSubUnitInfo entries. It executes an EditComponentParametersCommand on the
 * component's edit domain only when the command reports changes.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.ui.commands.EditComponentParametersCommand;
import com.cyderex.ide.ui.dialogs.EditSubUnitsDialog;
import com.cyderex.ide.ui.dialogs.EditSubUnitsHelper;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public final class EditComponentParametersAction extends PluginSelectionAction {

	public final String getModelId() {
		return "webml";
	}

	@Override
	public final void run() {
		// The input is recomputed instead of cached, so run reflects the current selection; null
		// means nothing editable is selected.
		EditSubUnitsDialog.EditSubUnitsDialogInput dialogInput= computeEditUnitParametersDialogInput();
		if (dialogInput == null)
			return;
		Shell shell= Workbenches.getActiveShell();
		// For a top plugin type labelled X, the title reads "Edit X Parameters" and the message
		// "X: " followed by the component's label.
		EditSubUnitsDialog dialog= new EditSubUnitsDialog(shell, dialogInput,
				"Edit " + dialogInput.unitType.getLabel() + " Parameters",
				dialogInput.unitType.getLabel() + ": "
						+ WebMLElementLabelProvider.INSTANCE.getText(dialogInput.unit), null);
		if (dialog.open() == Window.OK) {
			Object[] res= dialog.getResult();
			// A null result even after OK ends the action without building a command.
			if (res == null)
				return;
			List<EditSubUnitsHelper.EditSubUnitInfo> fieldInfoList= new ArrayList<EditSubUnitsHelper.EditSubUnitInfo>();
			for (Object obj : res) {
				// Every result entry is expected to be an EditSubUnitInfo; any other type fails
				// this cast.
				EditSubUnitsHelper.EditSubUnitInfo info= (EditSubUnitsHelper.EditSubUnitInfo) obj;
				fieldInfoList.add(info);
			}
			AbstractEditChildrenCommand cmd= new EditComponentParametersCommand(
					dialogInput.unit, fieldInfoList,
					dialogInput.subUnitType.getElementName());
			// An OK with no actual edits pushes nothing onto the command stack, so undo history
			// stays unchanged.
			if (!cmd.computeHasChanges())
				return;
			MFEditDomain editDomain= MFUIPlugin.getDefault().getEditDomain(
					dialogInput.unit);
			// If no edit domain is found for the component, the edited values are discarded
			// without notice.
			if (editDomain != null) {
				editDomain.getCommandStack().execute(cmd);
			}
		}
	}

	@Override
	protected boolean calculateEnabled() {
		// Uses the same computation as run, so the menu state and the action always agree.
		if (computeEditUnitParametersDialogInput() != null)
			return true;
		return false;
	}

	private final EditSubUnitsDialog.EditSubUnitsDialogInput computeEditUnitParametersDialogInput() {
		List<?> selection= getSelectedObjects();
		// Only a single selected EditPart qualifies. Empty selections, multiple selections and
		// non-EditPart entries all disable the action.
		if (selection.isEmpty() || selection.size() > 1
				|| !(selection.get(0) instanceof EditPart))
			return null;
		Object element= ((EditPart) selection.get(0)).getModel();
		IPluginComponent<?> pluginComponent= null;
		if (element instanceof IPluginComponent<?>) {
			pluginComponent= (IPluginComponent<?>) element;
		} else if (element instanceof ISubUnit) {
			pluginComponent= ((ISubUnit) element).getClosestPluginComponent();
		}
		if (pluginComponent == null)
			return null;
		// The project is the one containing the file of the component's root element.
		IProject project= MFPlugin.getDefault()
				.getFile(pluginComponent.getRootElement()).getProject();
		ComponentsProjectType componentsProjectType= ComponentsProjectType
				.getSupportedType(project);
		// A project with no supported components type throws NullPointerException here instead of
		// disabling the action.
		Preconditions.checkNotNull(componentsProjectType);
		ITopPluginType<?, ?, ?> selUnitType= UnitHelper
				.getTopPluginType(pluginComponent, componentsProjectType);
		if (selUnitType == null)
			return null;
		// RestfulRequestResponse components are skipped in mobile projects
		if (ComponentsProjectType.MOBILE == componentsProjectType
				&& "RestfulRequestResponse".equals(selUnitType.getName()))//$NON-NLS-1$
			return null;
		// The first matching sub-plugin type wins; for example, an element name ending in
		// "Parameter" matches. A top type with no such sub-type yields null.
		for (ISubPluginType subUnitType : selUnitType.getSubPluginTypes()) {
			if (subUnitType.getElementName().indexOf("Parameter") >= 0)
				return new EditSubUnitsDialog.EditSubUnitsDialogInput(pluginComponent,
						subUnitType);
		}
		return null;
	}

}
