/*
 * Creates a new Eclipse project with a single fixed nature and builder through a one-page wizard,
 * then fills its Model.wr file from a Groovy template. performFinish checks the name and calls
 * createNewProject, which builds the project description and the template parameters. It then runs
 * createProject inside a WorkspaceModifyOperation on the wizard container, in a forked thread that
 * can be cancelled. createProject creates and opens the project, evaluates the template, writes
 * the result, rewrites it through the "webml" model persister and saves markers. The handle is
 * kept in newProject only after success, which later calls return and getNewProject exposes.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.resources.ProjectBuilders;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.model.IModelPersister;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.editors.AlphaConnectionFilterMarkerManager;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerHelper;
import com.cyderex.commons.mf.ui.wizards.AbstractNewProjectWizard;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyRegistry;
import com.cyderex.commons.transform.groovy.GroovyTemplate;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceStatus;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

/** A wizard creating a new Data Service project. */
public class DataServiceProjectWizard extends Wizard implements INewWizard {

	/**
	 * Path inside the com.cyderex.ide.ui bundle, resolved in createProject; it is also named in
	 * the error status when that method fails.
	 */
	private static final String TEMPLATE_FILE = "Projects/DataService.template"; //$NON-NLS-1$

	private WizardNewProjectCreationPage mainPage;

	/**
	 * Stays null until the workspace operation completes without exception, so a cancelled or
	 * failed attempt can be retried from the same wizard.
	 */
	private IProject newProject;

	/**
	 * The only constructor shown sets this to true, so performFinish opens Model.wr in an editor.
	 */
	private final boolean openEditor;

	/**
	 * Nature label reused in the window title, the page title, the page description and the
	 * creation error text.
	 */
	private static final String TITLE = CydeRexNatures.getProjectNatureLabel("com.cyderex.ide.DataServiceNature"); //$NON-NLS-1$
	
	public DataServiceProjectWizard() throws CoreException {
		this.openEditor=true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * See INewWizard#init(IWorkbench, IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
		// Required because createNewProject runs its operation through getContainer().run with a
		// progress monitor.
		setNeedsProgressMonitor(true);
		setWindowTitle("New " + TITLE);
		setDefaultPageImageDescriptor(WebMLImages.ADD_DATA_SERVICE_PROJECT_WIZBAN.getDescriptor());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * See Wizard#addPages()
	 */
	public void addPages() {
		mainPage = new WizardNewProjectCreationPage("NewProjectPage"); //$NON-NLS-1$
		mainPage.setTitle(TITLE);
		mainPage.setDescription("Create a " + TITLE + " in the workspace.");  //$NON-NLS-1$
		addPage(mainPage);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * 
	 * See IWizard#performFinish()
	 */
	public boolean performFinish() {
		// A false result from the case-insensitive name check returns before anything is created
		// and keeps the wizard open.
		if(!AbstractNewProjectWizard.checkInsensitiveCaseProjectName(mainPage.getProjectName())) {
			return false;
		}
		
		createNewProject();

		// A null project here means the operation was cancelled or failed and a dialog may already
		// have been shown; returning false keeps the wizard open.
		if (newProject == null) {
			return false;
		}
		
		if(openEditor){
			MFUIPlugin.openFile(newProject.getFile("Model.wr"), true, getContainer().getCurrentPage().getControl().getDisplay()); //$NON-NLS-1$
		}
		// Both the workspace root and the new project are refreshed so explorer views show the
		// project and its contents.
		MFExplorerHelper.refresh(new IResource[] {Workspaces.getRoot(), newProject}, true, MFExplorerHelper.findMFExplorerIds());
		
		return true;
	}

	/** Creates a new project resource with the selected name. */
	private IProject createNewProject() {
		// Repeated calls return the cached project instead of creating it again.
		if (newProject != null) {
			return newProject;
		}

		// get a project handle
		final IProject newProjectHandle = mainPage.getProjectHandle();

		// get a project descriptor
		URI location = null;
		// When defaults are used the location stays null, and a null location URI puts the project
		// in the default workspace location.
		if (!mainPage.useDefaults()) {
			location = mainPage.getLocationURI();
		}

		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		final IProjectDescription description = workspace.newProjectDescription(newProjectHandle.getName());
		description.setLocationURI(location);
		// setNatureIds replaces any natures on the description, leaving only the data service
		// nature.
		description.setNatureIds(new String[] { "com.cyderex.ide.DataServiceNature" }); //$NON-NLS-1$

		ProjectBuilders.addBuilder(description, "com.cyderex.ide.core.dataserviceprojectbuilder"); //$NON-NLS-1$
		
		// Bindings for the template: the project name and the locale values.
		final Map<String, Object> params = Maps.newHashMap();
		params.put("projectName", newProjectHandle.getName()); //$NON-NLS-1$
		params.put("locale", ProjectWizardHelper.getLocaleValues()); //$NON-NLS-1$

		// create the new project operation
		WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
			protected void execute(IProgressMonitor monitor) throws CoreException {
				createProject(description, newProjectHandle, params, monitor);
			}
		};

		// run the new project creation operation
		try {
			// The first argument forks the operation and the second makes it cancellable; a cancel
			// reaches this method as InterruptedException.
			getContainer().run(true, true, op);
		} catch (InterruptedException e) {
			// On cancel no dialog is shown; createProject has already removed the project from the
			// workspace.
			return null;
		} catch (InvocationTargetException e) {
			// ie.- one of the steps resulted in an exception
			Throwable t = e.getTargetException();
			if (t instanceof CoreException) {
				int code =  ((CoreException) t).getStatus().getCode();
				// A CoreException with this status code gets a message naming the conflicting
				// project; every other CoreException goes to the generic exception dialog.
				if (code == IResourceStatus.CASE_VARIANT_EXISTS) {
					MessageDialog
							.openError(
									getShell(),
									"Creation Problems", //$NON-NLS-1$
									NLS
											.bind(
													"The underlying file system is case insensitive. There is an existing project which conflicts with ''{0}''.", //$NON-NLS-1$
													newProjectHandle.getName()));
				} else {
					ExceptionDialog.openException(Workbenches.getActiveShell(), "Creation Problems", "Unable to create a new " + TITLE, t); //$NON-NLS-1$
				}
			} else {
				// Failures that are not CoreException are logged to the bundle before the user
				// sees the message.
				Logs.logError(t, WRUIPlugin.getDefault().getBundle());
				MessageDialog
						.openError(getShell(), "Creation Problems", NLS.bind("Internal error: {0}", t.getMessage())); //$NON-NLS-1$
			}
			return null;
		}

		// Only reached when run returned normally.
		newProject = newProjectHandle;

		return newProject;
	}

	/**
	 * The monitor is split into 3000 units, 1000 each for creating the project, opening it and
	 * creating Model.wr.
	 */
	void createProject(IProjectDescription description, IProject projectHandle, Map<String, Object> params,
			IProgressMonitor monitor) throws CoreException, OperationCanceledException {

		InputStream inStream = null;
		try {
			monitor.beginTask("", 3000); //$NON-NLS-1$

			// create the project
			projectHandle.create(description, new SubProgressMonitor(monitor, 1000));
			// Checked between create and open so a cancel goes to the handler below, which removes
			// the half-made project.
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}
			// BACKGROUND_REFRESH lets open return without waiting for a full refresh from the file
			// system.
			projectHandle.open(IResource.BACKGROUND_REFRESH, new SubProgressMonitor(monitor, 1000));

			// FileLocator.toFileURL gives a file URL for the bundle entry, and getFile turns it
			// into a path for the template registry.
			File templateFile = new File(FileLocator.toFileURL(Platform.getBundle(
					"com.cyderex.ide.ui").getEntry(TEMPLATE_FILE)).getFile()); //$NON-NLS-1$
			GroovyRegistry registry = new GroovyRegistry();
			GroovyTemplate template = registry.getGroovyTemplate(templateFile, null, GroovyHelper.CLASS_LOADER);
			StringWriter writer = new StringWriter();
			template.evaluate(params, writer);
			String templateResult = WebProjectWizard.updateControlCodeAndSampleFlag(writer.toString());
		
			inStream = IOUtils.toInputStream(templateResult);

			IFile file = projectHandle.getFile("Model.wr"); //$NON-NLS-1$
			// With force true the file is created even if the resource tree is out of sync with
			// the file system.
			file.create(inStream, true, new SubProgressMonitor(monitor, 1000));
			// Written again in the multi-file layout, as the Web and Mobile wizards write theirs: the mobile projects read
			// the domain model of a data service from Model/DomainModel/Properties.wr (DomainModelFileHelper).
			IModelPersister modelPersister = MFRegistry.getModelPersister("webml"); //$NON-NLS-1$
			modelPersister.writeModel(modelPersister.readModel(file, null).rootElement, file, false);
			List<String> messages = new ArrayList<String>();
			messages.add("DATAMODEL=0");
			messages.add("WEBVIEW=0");
			AlphaConnectionFilterMarkerManager.saveMarker(file, messages);
		} catch (OperationCanceledException e) {
			// A cancelled creation removes the project from the workspace; files on disk are kept.
			if (projectHandle.exists()) {
				// The arguments keep the content on disk and force the delete; rethrowing
				// afterwards lets the operation report the cancel.
				projectHandle.delete(false, true, null);
			}
			throw e;
		} catch (Exception e) {
			// Every other exception, including CoreException from resource calls and template
			// errors, is wrapped in a new CoreException, so createNewProject sees it through
			// InvocationTargetException.
			throw new CoreException(Statuses.getErrorStatus(e, "Could not execute " + TEMPLATE_FILE, WRUIPlugin.getDefault().getBundle())); //$NON-NLS-1$ 
		} finally {
			// Runs on every path, so the stream is closed and the monitor finished even after a
			// cancel or failure.
			IOUtils.closeQuietly(inStream);
			monitor.done();
		}
	}

	/**
	 * Null until performFinish has created the project.
	 */
	public IProject getNewProject() {
		return newProject;
	}

}
