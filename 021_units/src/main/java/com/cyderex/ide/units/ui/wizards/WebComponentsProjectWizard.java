/*
 * Drives a workbench wizard that creates a new web components project. init sets up the window and
 * addPages adds a project name page. performFinish checks the name and then calls
 * createNewProject. That method builds a project description from the page and runs the static
 * createProject inside a forked, cancelable workspace operation, showing any failure in a dialog.
 * createProject creates and opens the project, adds the web components nature, writes plugin.xml
 * and META-INF/MANIFEST.MF from templates with the project name filled in, and creates five
 * top-level folders. The result is cached in newProject, which getNewProject returns.
 */
package com.cyderex.ide.units.ui.wizards;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.wizards.AbstractNewProjectWizard;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.UnitsPlugin;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceStatus;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

/**
 * Wizard for creating a new CydeRex Web Components project.
 */
@SuppressWarnings("restriction")
public final class WebComponentsProjectWizard extends AbstractComponentsProjectWizard {

  public static final String TITLE = "New CydeRex Web Components Project";
  private WizardNewProjectCreationPage mainPage;
  /**
   * Set only after creation succeeds and left null on cancel or error; once non-null it makes
   * later createNewProject calls return it without creating anything.
   */
  private IProject newProject;
  /**
   * May be null; handed unchanged to the main page as the name it starts with.
   */
  private String initialProjectName;

  /**
   * Constructor for WebComponentsProjectWizard.
   */
  public WebComponentsProjectWizard() {
    this(null);
  }
  
  public WebComponentsProjectWizard(String initialProjectName) {
    this.initialProjectName = initialProjectName;
  }

  /*
   * (non-Javadoc) Method declared on IWorkbenchWizard.
   */
  public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
    // A progress monitor is needed because createNewProject runs its operation through the wizard
    // container with progress reporting.
    setNeedsProgressMonitor(true);
    setWindowTitle(TITLE);
    setDefaultPageImageDescriptor(ComponentsImages.ADD_UNITS_PROJECT_WIZBAN.getDescriptor());
  }
  
  @Override
  public void addPages() {
    // Any pages the superclass adds come before the main page in page order.
    super.addPages();
    // Main page
    mainPage = new WizardNewUnitsProjectCreationPage("NewProjectPage");
    mainPage.setTitle("CydeRex Web Components Project");
    mainPage.setDescription("Create a CydeRex Web Components Project in the workspace.");
    mainPage.setInitialProjectName(this.initialProjectName);
    addPage(mainPage);
  }

  /* (non-Javadoc)
   * @see org.eclipse.jface.wizard.IWizard#performFinish()
   */
  public boolean performFinish() {
    // Returning false keeps the wizard open, and this name check runs before any change is made to
    // the workspace.
    if (!AbstractNewProjectWizard.checkInsensitiveCaseProjectName(mainPage.getProjectName())) {
      return false;
    }
    createNewProject();
    // createNewProject has already shown any error dialog and leaves newProject null on cancel or
    // failure, so returning false lets the user change the input and try again.
    if (newProject == null) {
      return false;
    }
    return true;
  }

  private IProject createNewProject() {
    // A second finish after a success returns the cached project instead of creating it again.
    if (newProject != null) {
      return newProject;
    }

    final IProject newProjectHandle = mainPage.getProjectHandle();

    // A null location makes the workspace use its default location, which is the case when the
    // page's default option is selected.
    URI location = null;
    if (!mainPage.useDefaults()) {
      location = mainPage.getLocationURI();
    }

    IWorkspace workspace = ResourcesPlugin.getWorkspace();
    final IProjectDescription description =
      workspace.newProjectDescription(newProjectHandle.getName());
    description.setLocationURI(location);

    // The steps run as one workspace operation, so the project and its files are created in a
    // single batch of resource changes.
    WorkspaceModifyOperation op =
      new WorkspaceModifyOperation() {
        protected void execute(IProgressMonitor monitor) throws CoreException {
        	createProject(description, newProjectHandle, monitor);
        }
      };

    try {
      // With fork set, the work runs off the UI thread, and with cancelable set, the user can stop
      // it; a cancel arrives here as InterruptedException.
      getContainer().run(true, true, op);
    } catch (InterruptedException e) {
      return null;
    } catch (InvocationTargetException e) {
      Throwable t = e.getTargetException();
      if (t instanceof CoreException) {
        // Example: a project named Foo exists on a case-insensitive file system and the user
        // enters foo; this gets a specific message instead of the generic exception dialog.
        if (((CoreException) t).getStatus().getCode() == IResourceStatus.CASE_VARIANT_EXISTS) {
          MessageDialog.openError(getShell(), "Creation Problems",
            NLS.bind("The underlying file system is case insensitive. There is an existing project which conflicts with ''{0}''.", newProjectHandle.getName()));
        } else {
          ExceptionDialog.openException(getShell(), "Creation Problems", "Unable to create a new components project", t);
        }
      } else {
        // Errors that are not CoreException are written to this plugin's log and shown with only
        // their message.
        Logs.logError(t, UnitsPlugin.getDefault().getBundle());
        MessageDialog.openError(getShell(), "Creation Problems", NLS.bind("Internal error: {0}", t.getMessage()));
      }
      return null;
    }
    // Reached only when the operation finished without an exception.
    newProject = newProjectHandle;

    return newProject;
  }
  
  /**
   * Splits 1000 work units into ten 100-unit steps: create, open, plugin.xml, META-INF,
   * MANIFEST.MF and five folders. Cancellation is checked after each step and thrown as
   * OperationCanceledException, and steps already done are not undone. Being static, it can run
   * without a wizard instance.
   */
  public static void createProject(IProjectDescription description, IProject projectHandle, IProgressMonitor monitor)
	      throws CoreException, OperationCanceledException {
		try {
			monitor.beginTask("", 1000); //$NON-NLS-1$
			projectHandle.create(description, new SubProgressMonitor(monitor,
					100));
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}
			// The project has to be open before natures can be added or files created in it.
			projectHandle.open(IResource.BACKGROUND_REFRESH,
					new SubProgressMonitor(monitor, 100));
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}
			// The nature is added before any file is written, so the project already carries it
			// when its content appears.
			addAllNatures(projectHandle);
			IFile pluginFile = projectHandle.getFile("plugin.xml");
			String pluginFileContent = readResource("webcomponents_eclipsePlugin.xml");
			// Every #ProjectName# in the template is replaced, and IOUtils.toInputStream encodes
			// the text with the platform default charset.
			pluginFile.create(IOUtils.toInputStream(StringUtils.replace(
					pluginFileContent, "#ProjectName#", projectHandle.getName())),
					true, new SubProgressMonitor(monitor, 100));
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}
			IFolder metaInfFolder = projectHandle.getFolder("META-INF");
	        // The first true forces creation even if the file system is out of sync, and the
	        // second makes the folder local.
	        metaInfFolder.create(true, true, new SubProgressMonitor(monitor, 100));
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}
			IFile manifestFile = metaInfFolder.getFile("MANIFEST.MF");
			// Two placeholders are replaced in turn: #ProjectName# gets the project name and
			// #ExecutionEnvironment# is removed.
			String manifestFileContent = readResource("mobile_eclipseMANIFEST.MF");
			manifestFileContent = StringUtils.replace(
		            manifestFileContent, "#ProjectName#", projectHandle.getName());
			manifestFileContent = StringUtils.replace(
		            manifestFileContent, "#ExecutionEnvironment#", "");
	    	manifestFile.create(IOUtils.toInputStream(manifestFileContent),
					true, new SubProgressMonitor(monitor, 100));
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}
			// folder create throws CoreException if the folder already exists, which cannot happen
			// in a project created a few steps earlier.
			IFolder componentsFolder = projectHandle.getFolder("Components");
			componentsFolder.create(true, true, new SubProgressMonitor(monitor, 100));
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}
			IFolder eventsFolder = projectHandle.getFolder("Events");
			eventsFolder.create(true, true, new SubProgressMonitor(monitor, 100));
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}
			IFolder validationRulesFolder = projectHandle.getFolder("ValidationRules");
			validationRulesFolder.create(true, true, new SubProgressMonitor(monitor, 100));
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}
			IFolder nativePluginsFolder = projectHandle.getFolder("NativePlugins");
			nativePluginsFolder.create(true, true, new SubProgressMonitor(monitor, 100));
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}
			IFolder srcFolder = projectHandle.getFolder("src");
	        srcFolder.create(true, true, new SubProgressMonitor(monitor, 100));
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}
		} catch (IOException e) {
			// An IOException from reading a template is only logged, so the method returns
			// normally and keeps whatever was created before it.
			Logs.logError(e, UnitsPlugin.getDefault().getBundle());
		} finally {
			// done runs on every exit path, including cancellation and CoreException.
			monitor.done();
		}
	}
  
  /**
   * Adds each listed nature only if the project lacks it, so calling this again on the same
   * project adds nothing twice.
   */
  public final static void addAllNatures(IProject projectHandle) throws CoreException {
    for (String nature : new String[] {
        "com.cyderex.ide.units.webcomponentsnature" }) {
      if (!ProjectNatures.hasNature(projectHandle, nature)) {
        ProjectNatures.addNature(projectHandle, nature, null);
      }
    }
  }

  @Override
  public IProject getNewProject() {
    // Null until a finish has succeeded.
    return newProject;
  }
}
