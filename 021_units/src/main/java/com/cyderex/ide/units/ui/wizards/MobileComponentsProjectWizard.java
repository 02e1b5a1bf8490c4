/*
 * Wizard that creates a mobile components project. performFinish checks the entered name, then
 * runs createProject inside a workspace operation on a forked, cancelable thread. createProject
 * creates and opens the project and adds the mobile nature. It then writes plugin.xml and
 * META-INF/MANIFEST.MF from bundled resources with the project name filled in, and adds the fixed
 * top-level folders. The created project is cached in newProject, which getNewProject exposes and
 * which stays null after cancellation or failure.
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

public final class MobileComponentsProjectWizard
    extends
    AbstractComponentsProjectWizard {

  public static final String TITLE = "New CydeRex Mobile Components Project";

  private WizardNewProjectCreationPage mainPage;
  private IProject newProject;
  /**
   * This is null when the no-argument constructor is used, and it is passed to the page unchanged.
   */
  private String initialProjectName;

  public MobileComponentsProjectWizard() {
    this(null);
  }

  public MobileComponentsProjectWizard(String initialProjectName) {
    this.initialProjectName = initialProjectName;
  }

  public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
    // Needed because createNewProject runs the operation through the container with progress
    // reporting.
    setNeedsProgressMonitor(true);
    setWindowTitle(TITLE);
    setDefaultPageImageDescriptor(ComponentsImages.ADD_UNITS_PROJECT_WIZBAN.getDescriptor());
  }

  @Override
  public void addPages() {
    super.addPages();
    // The base class's pages are added before the project creation page.
    mainPage = new WizardNewUnitsProjectCreationPage(
        "NewProjectPage");
    mainPage
        .setTitle("CydeRex Mobile Components Project");
    mainPage
        .setDescription("Create a CydeRex Mobile Components Project in the workspace.");
    mainPage.setInitialProjectName(initialProjectName);
    addPage(mainPage);
  }

  public boolean performFinish() {
    // If this check on the entered name fails, returning false keeps the wizard open and nothing
    // is created.
    if(!AbstractNewProjectWizard.checkInsensitiveCaseProjectName(mainPage.getProjectName())) {
      return false;
    }
    createNewProject();
    if(newProject == null) {
      return false;
    }
    return true;
  }

  private IProject createNewProject() {
    // After a successful run the handle is cached, so repeated calls do not create the project
    // again.
    if(newProject != null) {
      return newProject;
    }
    final IProject newProjectHandle = mainPage.getProjectHandle();
    URI location = null;
    // The location stays null when defaults are used, and a null location in the description means
    // the workspace default location.
    if(!mainPage.useDefaults()) {
      location = mainPage.getLocationURI();
    }
    IWorkspace workspace = ResourcesPlugin.getWorkspace();
    final IProjectDescription description = workspace.newProjectDescription(newProjectHandle.getName());
    description.setLocationURI(location);

    WorkspaceModifyOperation op = new WorkspaceModifyOperation() {

      protected void execute(IProgressMonitor monitor) throws CoreException {
        createProject(description, newProjectHandle, monitor);
      }
    };

    try {
      // The operation runs forked and cancelable. WorkspaceModifyOperation batches the resource
      // changes and turns an OperationCanceledException into InterruptedException.
      getContainer().run(true, true, op);
    } catch (InterruptedException e) {
      // Returning null leaves newProject unset, so performFinish returns false.
      return null;
    } catch (InvocationTargetException e) {
      Throwable t = e.getTargetException();
      if(t instanceof CoreException) {
        // A case-variant clash gets its own message. With project "Foo", the doubled quotes in the
        // pattern render as "...conflicts with 'Foo'.".
        if(((CoreException) t).getStatus().getCode() == IResourceStatus.CASE_VARIANT_EXISTS) {
          MessageDialog.openError(getShell(), "Creation Problems", NLS.bind(
              "The underlying file system is case insensitive. "
                  + "There is an existing project which conflicts with ''{0}''.",
              newProjectHandle.getName()));
        } else {
          ExceptionDialog.openException(getShell(), "Creation Problems",
              "Unable to create a new components project", t);
        }
      } else {
    	  // Failures that are not CoreExceptions are logged to this plugin's log and shown with
    	  // only their message.
    	  Logs.logError(t, UnitsPlugin.getDefault().getBundle());
        MessageDialog.openError(getShell(), "Creation Problems",
            NLS.bind("Internal error: {0}", t.getMessage()));
      }
      return null;
    }

    // The project is recorded only after the operation completed without an exception.
    newProject = newProjectHandle;

    return newProject;
  }

  public static void createProject(IProjectDescription description,
                                   IProject projectHandle,
                                   IProgressMonitor monitor)
                                   throws CoreException,
                                   OperationCanceledException {
    try {

      // The 1000 units are split into ten steps of 100 each: create, open, plugin.xml, META-INF,
      // manifest, and five folders.
      monitor.beginTask("", 1000); //$NON-NLS-1$
      projectHandle.create(description, new SubProgressMonitor(monitor, 100));
      // A cancellation check after each step stops the sequence, leaving any resources already
      // created in place.
      if(monitor.isCanceled()) {
        throw new OperationCanceledException();
      }
      projectHandle.open(IResource.BACKGROUND_REFRESH, new SubProgressMonitor(
          monitor, 100));
      if(monitor.isCanceled()) {
        throw new OperationCanceledException();
      }
      addAllNatures(projectHandle);
      IFile pluginFile = projectHandle.getFile("plugin.xml");
      // An IOException from either resource read is logged by the catch below and not rethrown.
      // The remaining steps are skipped and the operation still returns normally.
      String pluginFileContent = readResource("mobile_eclipsePlugin.xml");
      pluginFile.create(IOUtils.toInputStream(StringUtils.replace(pluginFileContent,
          "#ProjectName#", projectHandle.getName())), true,
          new SubProgressMonitor(monitor, 100));
      if(monitor.isCanceled()) {
        throw new OperationCanceledException();
      }
      IFolder folder = projectHandle.getFolder("META-INF");
      folder.create(true, true, new SubProgressMonitor(monitor, 100));
      if(monitor.isCanceled()) {
        throw new OperationCanceledException();
      }
      IFile manifestFile = folder.getFile("MANIFEST.MF");
      String manifestFileContent = readResource("mobile_eclipseMANIFEST.MF");
      manifestFileContent = StringUtils.replace(manifestFileContent, "#ProjectName#",
          projectHandle.getName());
      // This placeholder is filled with an empty string.
      manifestFileContent = StringUtils.replace(manifestFileContent,
          "#ExecutionEnvironment#", "");
      manifestFile.create(IOUtils.toInputStream(manifestFileContent), true,
          new SubProgressMonitor(monitor, 100));
      if(monitor.isCanceled()) {
        throw new OperationCanceledException();
      }
      IFolder componentsFolder = projectHandle.getFolder("Components");
      componentsFolder.create(true, true, new SubProgressMonitor(monitor, 100));
      if(monitor.isCanceled()) {
        throw new OperationCanceledException();
      }
      IFolder eventsFolder = projectHandle.getFolder("Events");
      eventsFolder.create(true, true, new SubProgressMonitor(monitor, 100));
      if(monitor.isCanceled()) {
        throw new OperationCanceledException();
      }
      IFolder validationRulesFolder = projectHandle.getFolder("ValidationRules");
      validationRulesFolder.create(true, true, new SubProgressMonitor(monitor,
          100));
      if(monitor.isCanceled()) {
        throw new OperationCanceledException();
      }
      IFolder nativePluginsFolder = projectHandle.getFolder("NativePlugins");
      nativePluginsFolder.create(true, true, new SubProgressMonitor(monitor,
          100));
      if(monitor.isCanceled()) {
        throw new OperationCanceledException();
      }
      IFolder srcFolder = projectHandle.getFolder("src");
      srcFolder.create(true, true, new SubProgressMonitor(monitor, 100));
      if(monitor.isCanceled()) {
        throw new OperationCanceledException();
      }
      if(monitor.isCanceled()) {
        throw new OperationCanceledException();
      }
    } catch (IOException e) {
    	Logs.logError(e, UnitsPlugin.getDefault().getBundle());
	} finally {
      // Runs on success, cancellation and error alike, so the monitor is always closed.
      monitor.done();
    }
  }

  public static final void addAllNatures(IProject projectHandle)
      throws CoreException {
    // A nature is added only when missing, so calling this again on the same project changes
    // nothing.
    for (String nature : new String[] { "com.cyderex.ide.units.mobilecomponentsnature" }) {
      if(!ProjectNatures.hasNature(projectHandle, nature)) {
        ProjectNatures.addNature(projectHandle, nature, null);
      }
    }
  }

  @Override
  public IProject getNewProject() {
    // This stays null until performFinish has succeeded.
    return newProject;
  }

}
