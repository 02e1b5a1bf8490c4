/*
 * Starts XSD synchronization for the selected model elements. getXsdResources turns the selection
 * into XSD providers. calculateEnabled uses them to disable the action in web and mobile projects.
 * run maps the providers into the domain model project when needed, computes a synchronization
 * model, and opens the synchronization wizard only when it finds changes. Each message and the
 * wizard are opened later through asyncExec on the workbench display, and failures are reported in
 * dialogs rather than thrown.
 */
package com.cyderex.ide.xsd.ui.actions;

import com.google.common.base.Joiner;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.dialogs.MFWizardDialog;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainClassContainer;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.model.IXsdResource;
import com.cyderex.ide.xsd.ui.Constants;
import com.cyderex.ide.xsd.ui.UnavailableResourcesException;
import com.cyderex.ide.xsd.ui.XsdUIPlugin;
import com.cyderex.ide.xsd.ui.model.ModelFactory;
import com.cyderex.ide.xsd.ui.model.XsdSyncModel;
import com.cyderex.ide.xsd.ui.wizard.XsdSynchronizeWizard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class SynchronizeXsdAction extends PluginSelectionAction {

	public String getModelId() {
		return "webml";
	}

	/**
	 * Rebuilds the provider set on each call. Only the project of the first provider's root
	 * element is checked, and the action is disabled when that project has the web or the mobile
	 * nature.
	 */
	protected boolean calculateEnabled() {
		Set<IXsdProvider> xsdProviderSet = getXsdResources();
		if (xsdProviderSet.isEmpty()) {
			return false;
		}else {
			IFile modelFile = MFPlugin.getDefault().getFile(xsdProviderSet.iterator().next().getRootElement());
			if(ProjectNatures.hasNature(modelFile.getProject(), "com.cyderex.ide.WebNature")) { //$NON-NLS-1$
				return false;
			}
			
			if(ProjectNatures.hasNature(modelFile.getProject(), "com.cyderex.ide.MobileNature")) { //$NON-NLS-1$
				return false;
			}
			
			return true;	
		}						
	}

	@Override
	public void run() {
		try {
			Set<IXsdProvider> xsdProviderSet = getXsdResources();
			if (xsdProviderSet.isEmpty()) {
				return;
			}
			// Empty only when none of the selected providers has a counterpart in the domain model
			// project, because the selection itself was not empty.
			List<IXsdProvider> xsdProviders = translateXsdProviders(xsdProviderSet);
			if (xsdProviders.isEmpty()) {
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog.openError(Workbenches.getActiveShell(), "XSD Synchronizer Error", "The selected XSD providers were not found in the Domain model project.");
					}
				});
				return;
			}
			// The web project of the first provider is used for the whole synchronization.
			IWebProject webProject = xsdProviders.get(0).getWebProject();
			ModelFactory mf = new ModelFactory(webProject, xsdProviders);
			XsdSyncModel syncModel = mf.computeSynchronizationModel(new NullProgressMonitor());
			final Display display = PlatformUI.getWorkbench().getDisplay();
			if (!syncModel.changesFound()) {
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog.openInformation(display.getActiveShell(), "XSD Synchronizer", "There are no elements to Import from the selected XSD resources.");
					}
				});
			} else {
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						XsdSynchronizeWizard wizard = new XsdSynchronizeWizard(syncModel);
						wizard.init(PlatformUI.getWorkbench(), null);
						Shell parent = display.getActiveShell();
						MFWizardDialog dialog = new MFWizardDialog(parent, wizard);
						// Minimum page size is 640 by 480 pixels. With no default button, pressing
						// Enter does not activate a wizard button.
						dialog.setMinimumPageSize(640, 480);
						dialog.create();
						dialog.getShell().setDefaultButton(null);
						dialog.open();
					}
				});
			}
		} catch (final UnavailableResourcesException e) {
			// Puts each unreadable resource on its own line; for resources a.xsd and b.xsd, the
			// body gets the lines '- a.xsd' and '- b.xsd'.
			final StringBuilder sb = new StringBuilder("Unable to read the following XSD resources:\n\n");
			sb.append("- ").append(Joiner.on("\n- ").join(e.getResources()));
			sb.append("\n\nSee the Error Log view for more details about invalid resources.");
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog.openError(Workbenches.getActiveShell(), "XSD Synchronizer Error", sb.toString());
				}
			});
		} catch (final Throwable e) {
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					ExceptionDialog.openException(Workbenches.getActiveShell(), "XSD Synchronizer Error", "Unable to synchronize the XSD to Web Project", e);
				}
			});
			// Any other failure is also written to the error log under this plugin's bundle.
			Logs.logError(e, "Unable to synchronize the XSD to Web Project", XsdUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Maps each selected element to an XSD provider. A provider is taken as is, and an XSD
	 * resource maps to its parent. A domain class maps to the provider named by its XSD provider
	 * attribute, and a container maps to the providers of all its domain classes. Classes without
	 * a provider are skipped. The LinkedHashSet drops duplicates and keeps selection order, which
	 * decides which provider counts as first.
	 */
	private Set<IXsdProvider> getXsdResources() {
		List<IMFElement> elements = SelectionHelper.getModelElements(getSelection(), true);
		Set<IXsdProvider> result = new LinkedHashSet<IXsdProvider>();
		for (IMFElement element : elements) {
			if (element instanceof IXsdProvider) {
				result.add((IXsdProvider) element);
			} else if (element instanceof IXsdResource) {
				result.add((IXsdProvider) ((IXsdResource) element).getParentElement());
			} else if (element instanceof IDomainClassContainer) {
				IDomainClass entity;
				for (IDomainClass e : ((IDomainClassContainer) element).getAllDomainClasses()) {
					entity = e;
					IXsdProvider provider = (IXsdProvider) entity.getElementById(entity.valueOf("@" + Constants.XSD_PROVIDER_ATTR_NAME));
					if (provider != null) {
						result.add(provider);
					}
				}
			} else if (element instanceof IDomainClass) {
				IXsdProvider provider = (IXsdProvider) element.getElementById(element.valueOf("@" + Constants.XSD_PROVIDER_ATTR_NAME));
				if (provider != null) {
					result.add(provider);
				}
			}
		}
		return result;
	}

	private List<IXsdProvider> translateXsdProviders(Set<IXsdProvider> providers) throws CoreException {
		try {
			List<IXsdProvider> xsdProviders = new ArrayList<IXsdProvider>(providers);
			if (xsdProviders.isEmpty()) {
				return xsdProviders;
			}
			IWebProject webProject = xsdProviders.get(0).getWebProject();
			IFile file = MFPlugin.getDefault().getFile(webProject);
			if (file != null && file.exists()) {
				final IProject project = file.getProject();
				if (!project.hasNature("com.cyderex.ide.EnterpriseNature")) {
					return xsdProviders;
				}
				String dataModelProjectName = webProject.valueOf("SubProject[@natureId='com.cyderex.ide.DataModelNature']/@name");
				IFile dmModelFile = project.getWorkspace().getRoot().getProject(dataModelProjectName).getFile("Model.wr");
				if (!dmModelFile.exists()) {
					// This exception is thrown inside the try, so the catch below wraps it in
					// another CoreException.
					throw new CoreException(Statuses.getErrorStatus(null, "Missing required Domain model project '" + dataModelProjectName + "'", XsdUIPlugin
							.getDefault().getBundle()));
				} else {
					MFUIPlugin.openFile(dmModelFile, false, true, Displays.getDisplay());
					Set<String> providerIds = new HashSet<String>();
					for (IXsdProvider res : providers) {
						providerIds.add(res.valueOf("@id"));
					}
					xsdProviders = new ArrayList<IXsdProvider>();
					webProject = (IWebProject) MFPlugin.getDefault().getModel(dmModelFile);
					for (IXsdProvider provider : webProject.<IXsdProvider>selectElements("ServiceDataProviders/XsdProvider")) {
						String id = provider.valueOf("@id");
						if (providerIds.contains(id)) {
							xsdProviders.add(provider);
						}
					}
					return xsdProviders;
				}
			} else {
				return xsdProviders;
			}
		} catch (Exception e) {
			throw new CoreException(Statuses.getErrorStatus(e, "An error occurred computing XSD providers to synchronize", XsdUIPlugin.getDefault().getBundle()));
		}
	}
}
