/*
 * Adds a job under the single selected service view and builds its default content. The job gets
 * an Events child and an Operations child, and Operations holds an operation unit of the "InitJob"
 * type. That unit type is looked up by name across the root's referenced projects, for the
 * components project type of the root's project. The job's id is scoped to the parent's id, and
 * the unit's id is scoped to the job's id using the unit type's id prefix. Undo and redo delete
 * and re-add only the job element itself.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IOperations;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.ITopPluginType;

import org.eclipse.core.resources.IProject;
import org.eclipse.draw2d.geometry.Point;

public final class AddJobCommand extends SelectionCommand {

	private IMFElement parent;

	private IJob newJob;

	public AddJobCommand(String modelId) {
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
		// Enabled only for a single-element selection whose model is a service view.
		if (getSelection() == null || getSelection().size() != 1) {
			return false;
		}
		if (model instanceof IServiceView) {
			return true;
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

		IMFRootElement root = parent.getRootElement();
		// The project type is resolved before any element is created; the unit type lookup below
		// depends on it.
		ComponentsProjectType componentsProjectType = ComponentsProjectType
				.getSupportedType(MFPlugin.getDefault().getFile(root)
						.getProject());

		newJob = createElement(IJob.class, getModelId());

		Point location = getLocation();
		// The location is adjusted against the job and its parent before it is stored back, so the
		// stored position already reflects the helper's change.
		if (location != null) {
			WebMLElementCommandHelper.updateLocation(location, newJob, parent);
			setLocation(location);
		}

		// Stores the command location on the job under the gr:x and gr:y attribute names.
		setLocation(newJob, "gr:x", "gr:y");

		IMFIdProvider.FirstFreeId firstFreeId = root.getIdProvider().getFirstFreeId(
				parent.valueOf("@id"), IJob.class, null, true);
		setAttribute(newJob, "id", firstFreeId.idValue);
		// For example, free index 2 gives the name "Job2", with no space, unlike the other add
		// commands.
		setAttribute(newJob, "name", "Job" + firstFreeId.idIndex);
		// The job is attached before its children, so the init unit's id lookup below can read the
		// job's id through operationUnits.getParentElement().
		addChild(newJob, parent, null);
		addChild(createElement(IEvents.class, getModelId()), newJob, null);

		IOperations operationUnits = createElement(
				IOperations.class, getModelId());
		addChild(operationUnits, newJob, null);

		IProject[] referencedProjects = MFPlugin.getDefault()
				.getReferencedProjects(root);
		ITopPluginType unitType = (ITopPluginType) UnitHelper.getTypeByName(
				"InitJob", referencedProjects, componentsProjectType);
		IOperation newUnit = (IOperation) createGenericElement(
				IOperation.class, unitType.getName(), getModelId());
		// A second id lookup is used because the unit is scoped to the job, not the service view,
		// and is keyed by the unit type's prefix instead of a class.
		firstFreeId = root.getIdProvider().getFirstFreeId(
				operationUnits.getParentElement().valueOf("@id"),
				unitType.getIdPrefix(), null, true);
		setAttribute(newUnit, "id", firstFreeId.idValue);
		setAttribute(newUnit, "name", "Init Job");
		addChild(newUnit, operationUnits, null);

		endOperationSession();
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newJob));
		directEdit(newJob);
	}

	/*
	 * (non Javadoc)
	 * 
	 * @see org.eclipse.gef.commands.Command#undo()
	 */
	@Override
	public final void undo() {
		// Only the job is deleted; the child elements created in execute are not handled
		// separately here.
		delete(newJob);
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
		addChild(newJob, parent, null);
		endOperationSession();
		select(newJob);
	}

}
