/*
 * Opens the mobile synchronization wizard for the domain model elements selected in a project with
 * the Mobile nature, paired with a Data Service project. The action is enabled from the current
 * selection. run finds the Data Service project among the model's referenced projects or lets the
 * user pick one, makes sure that project exists and is open, then builds and opens the wizard. Any
 * failure during run is shown in an exception dialog and logged.
 */
package com.cyderex.ide.mobile.ui.actions;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.dialogs.MFWizardDialog;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.mobile.ui.MobileUIPlugin;
import com.cyderex.ide.mobile.ui.wizard.MobileSynchronizeWizard;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IReferencedProject;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.properties.items.DataServiceProjectPropertyItem;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

public class SynchronizeMobileDomainModelAction extends PluginSelectionAction {

	@Override
	public String getModelId() { 
		return "webml";
	}

	/**
	 * Enables the action only when the selected domain model elements
	 * belong to a project with the Mobile nature
	 */
	@Override
	protected boolean calculateEnabled() {
		
		Set<IMFElement>domainModelElements = getDomainModelElements();
		
		if (domainModelElements.isEmpty()) {
			return false;
		}

		// The nature check looks only at the root element of the first selected element.
		IWebProject rootElement = (IWebProject)domainModelElements.iterator().next().getRootElement();
		
		IFile modelFile = MFPlugin.getDefault().getFile(rootElement);
				
		if (modelFile != null && ProjectNatures.hasNature(modelFile.getProject(), "com.cyderex.ide.MobileNature"))
			return true;

		return false;

	}

	/**
	 * This method get the data service project associated to web model
	 * 
	 * @return the Data Service project, or null if none is referenced
	 */
	private static IProject getDataServiceProject(IWebProject rootElement) {

		// Returns the first referenced project whose @natureId matches the Data Service nature.
		// The result is a workspace handle that may not exist on disk or in the workspace.
		for (IReferencedProject refProject : rootElement.getReferencedProjectList()) {

			String natureId = refProject.valueOf("@natureId");

			if ("com.cyderex.ide.DataServiceNature".equals(natureId))
				return Workspaces.getRoot().getProject(refProject.valueOf("@name"));
		}

		return null;

	}

	/**
	 * This method is responsible for running the wizard
	 */
	@Override
	public void run() {
		try {

			// Obtain domain model elements
			Set<IMFElement>domainModelElements = getDomainModelElements();
			
			if (domainModelElements.isEmpty()) {
				return;
			}
			
			// Get mobile project
			IWebProject mobileProject = ((IWebMLElement) domainModelElements.iterator().next()).getWebProject();
			
			
			// Get Data Service project
			IProject serverProject = getDataServiceProject(mobileProject);

			// If no Data Service project is referenced, let the designer select one
						
			if (serverProject == null) {
				// A null or empty name leaves serverProject null, and the action then ends
				// silently.
				String dataServiceProjectName = DataServiceProjectPropertyItem.selectDataServiceProject(mobileProject, null);
				if (!Strings.isNullOrEmpty(dataServiceProjectName))
					serverProject = Workspaces.getRoot().getProject(dataServiceProjectName);
			}
			
			if (serverProject == null)
				return;
			
			String serverProjectName = serverProject.getName();

			// A handle from getProject exists only when a project of that name is in the
			// workspace.
			if (!serverProject.exists()) {

				MessageDialog.openInformation(Workbenches.getActiveShell(), "Synchronize Domain Model", 
						new StringBuilder("The operation cannot be completed because the '")
							.append(serverProjectName).append("' Data Service project is not present in the current workspace.\n")
							.append("Import the '")
							.append(serverProjectName).append("' Data Service project and retry")
							.toString());
								
				return;
			}

			// In case the Data Service project is not open, the user can go on only confirming
			// that the project will be opened.
			if (!serverProject.isOpen()) {

				if (!MessageDialog.openConfirm(
						Workbenches.getActiveShell(),
						"Synchronize Domain Model", 
						new StringBuilder(
								"To complete the operation the '")
								.append(serverProjectName).append("' Data Service project will be opened").toString()))
					return;

				// Declining the confirmation ends the action without opening the project.
				openAndRefresh(serverProject);
			}
			
			// Checked again after the optional open. If the project is still not accessible, this
			// is logged and no wizard is shown.
			if (!serverProject.isAccessible())
			{
				Logs.logError("The DataService project " + serverProject.getName() + " is not accessible.");
				return;
			}
			
			// Creates the wizard 
			MobileSynchronizeWizard wizard = new MobileSynchronizeWizard(
					mobileProject.getDomainModel(),
					domainModelElements, 
					serverProject);
			
			// Initialised with no selection; the elements reach the wizard through its
			// constructor.
			wizard.init(PlatformUI.getWorkbench(), null);

			MFWizardDialog dialog = new MFWizardDialog(
					Workbenches.getActiveShell(), wizard);
			
			dialog.setMinimumPageSize(640, 480);
			
			dialog.create();
			
			// Clearing the default button stops the Enter key from triggering a wizard button.
			dialog.getShell().setDefaultButton(null);
			
			dialog.open();

		}catch (Throwable e) {
			ExceptionDialog.openException(
				Workbenches.getActiveShell(),
				"Mobile Synchronizer Error",
				"Unable to synchronize the Mobile project to Web project",
				e);
			Logs.logError(
				e,
				"Unable to synchronize the Mobile project to Web project",
				MobileUIPlugin.getDefault().getBundle());			
		}

	}

	/**
	 * Opens the project, then refreshes it to infinite depth so the workspace reflects its
	 * contents. A CoreException is rethrown unchecked through Throwables.propagate and lands in
	 * run's catch block.
	 */
	private static void openAndRefresh(IProject serverProject) {
		try {
			serverProject.open(null);
			// refresh: having modified the project status, it is
			// necessary to refresh the information of the Designer
			serverProject.refreshLocal(IResource.DEPTH_INFINITE,
			null);
			} catch (CoreException e) {
				Throwables.propagate(e);
			}

	}

	/**
	 * Keeps classes, attributes, associations and packages in selection order and ignores other
	 * element types. Selecting a whole domain model replaces everything with that single element
	 * and stops the scan. The result is unmodifiable.
	 */
	private Set<IMFElement> getDomainModelElements() {
		Set<IMFElement> result = new LinkedHashSet<IMFElement>();
		for (IMFElement element : SelectionHelper.getModelElements(getSelection(), true)) {
			if (element instanceof IDomainClass) {
				result.add(element);
			} else if (element instanceof IAttribute) {
				result.add(element);
			} else if (element instanceof IAssociation) {
				result.add(element);
			} else if (element instanceof IPackage) {
				result.add(element);
			} else if (element instanceof IDomainModel) {
				result.clear();
				result.add(element);
				break;
			}
		}
		return Collections.unmodifiableSet(result);
	}

}
