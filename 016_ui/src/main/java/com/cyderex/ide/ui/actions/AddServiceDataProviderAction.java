/*
 * Adds a service data provider of one configured type to a service-data-providers element. Each
 * instance is bound to one IServiceDataProviderType, which supplies the label, icon, type value
 * and required top plugin type. calculateEnabled applies several filters in order. run repeats
 * that check before it builds an AddServiceDataProviderCommand and executes it on the editor's
 * command stack.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.ui.commands.AddGenericElementCommand;
import com.cyderex.ide.ui.commands.AddServiceDataProviderCommand;
import com.cyderex.ide.ui.enterprise.EnterpriseUI;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IServiceDataProviderType;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

public final class AddServiceDataProviderAction extends LazySelectionAction {

	/**
	 * Set at construction; every enablement check and the created command use it.
	 */
	private final IServiceDataProviderType serviceDataProviderType;

	public AddServiceDataProviderAction(IWorkbenchPart part, IServiceDataProviderType serviceDataProviderType) {
		super(part);
		this.serviceDataProviderType = serviceDataProviderType;
		setText("Add " + serviceDataProviderType.getLabel());
		setDescription(getText());
		setImageDescriptor(serviceDataProviderType.getAddIconDescriptor());
	}

	protected boolean calculateEnabled() {
		IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
		if (!(model instanceof IServiceDataProviders))
			return false;
		
		// Single-instance types are turned off once a matching child exists. If the type value is
		// T, the query ServiceDataProvider[string(@type) = 'T'] finds any existing provider with
		// that type, and the method returns false.
		if(!serviceDataProviderType.canHaveMultipleInstances()){
			if(model.selectSingleElement("ServiceDataProvider[string(@type) = '" + serviceDataProviderType.getType() + "']") != null)
				return false;
		}

		if (!EnterpriseUI.getDefault().calculateEnabledAction(getClass(), model))
			return false;

		IFile modelFile = MFPlugin.getDefault().getFile(model.getRootElement());
		IProject project = modelFile != null ? modelFile.getProject() : null;
		if (project == null)
			return false;
		
		// A project with no supported components type cannot be resolved to a unit model, so the
		// action stays disabled.
		ComponentsProjectType type = ComponentsProjectType.getSupportedType(project);
		if (type == null)
			return false;
		IProject[] referencedProjects = MFPlugin.getDefault().getReferencedProjects(model.getRootElement());
		ITopPluginType unitType = serviceDataProviderType.getTopPluginType();
		// Enabled only if at least one unit project among the model's referenced projects declares
		// this provider's top plugin type; an empty list of unit projects leaves it disabled.
		for (IUnitProject unitProject : UnitsPlugin.getUnitModel(type).getUnitProjects(referencedProjects)) {
			if (unitProject.getTopPluginTypes().contains(unitType))
				return true;
		}
		return false;
	}

	public void run() {
		// Checks enablement again, so run does nothing when it is called while the checks fail,
		// for example after the selection has changed.
		if (!calculateEnabled())
			return;
		
		IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
		AddGenericElementCommand cmd = new AddServiceDataProviderCommand((IServiceDataProviders) model,
				serviceDataProviderType);
		cmd.setEditor((MFGraphEditor) getWorkbenchPart());
		getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
	}

}
