/*
 * Creates a new web project through a wizard. The pages are an optional type page, the standard
 * project page and two database pages. performFinish checks the name and runs creation as a
 * workspace operation in the wizard container, then opens Model.wr if requested and refreshes the
 * explorer views. createProject creates and opens the project with a fixed nature and builder,
 * renders a Groovy template with the database, runtime database and locale values into Model.wr,
 * adds the project to the chosen working set and saves markers on the file. getEmptyModelAsString
 * renders the same template to a string without creating a project. The created project is kept in
 * newProject, so a later createNewProject call returns it instead of creating another.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.eclipse.core.resources.ProjectBuilders;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.editors.AlphaConnectionFilterMarkerManager;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerHelper;
import com.cyderex.commons.mf.ui.wizards.AbstractNewProjectWizard;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyRegistry;
import com.cyderex.commons.transform.groovy.GroovyTemplate;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceStatus;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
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
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;
import org.osgi.framework.Bundle;

/**
 * Wizard creating a new Web project in the workspace.
 */
public final class WebProjectWizardOld extends Wizard implements
	INewWizard
{
    /**
     * True only when this system property equals "true", ignoring case; false when the property is
     * unset.
     */
    public static final boolean ENABLE = "true".equalsIgnoreCase(System.getProperty("com.cyderex.ide.ui.wizards.WebProjectWizardOld"));

    private WebProjectTypePage typePage;
    private WizardNewProjectCreationPage mainPage;
    private NewDatabaseWizardPage dbPage;
    private NewDatabaseWizardPage rtDBPage;
    private IProject newProject;
    /**
     * When null, the template comes from the type page or the default; otherwise it comes from the
     * registered type with this id.
     */
    private final String projectTypeId;
    private final boolean openEditor;
    /**
     * Working set that will receive the new project, chosen in init; null means no grouping.
     */
    private IWorkingSet targetWorkingSet;

    public WebProjectWizardOld() throws CoreException {
     this(null, true);
    }

    public WebProjectWizardOld(String projectTypeId, boolean openEditor) throws CoreException {
       this.projectTypeId = projectTypeId;
       this.openEditor = openEditor;
    }

    public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
     setNeedsProgressMonitor(true);
     setWindowTitle("New Web Project");
     setDefaultPageImageDescriptor(WebMLImages.ADD_WEB_PROJECT_WIZBAN.getDescriptor());
     targetWorkingSet = null;
     Object firstSelectedElement = currentSelection.getFirstElement();
     // A selected working set is used only if no workspace project has the same name. If such a
     // project exists, the set is ignored.
     if(firstSelectedElement instanceof IWorkingSet) {
      IWorkingSet ws = (IWorkingSet) firstSelectedElement;
      String name = ws.getName();
      IProject enterpriseProject = Workspaces.getRoot().getProject(name);
      if (!enterpriseProject.exists()) {
       targetWorkingSet = ws;
      }
     }
    }

    public void addPages() {
     // The type page is added only when no type id is fixed and at least one type extension
     // exists. getTemplateFile copes with typePage staying null.
     if(projectTypeId == null && !ArrayUtils.isEmpty(WebProjectTypePage.getWebProjectTypeExtensionPoints())) {
      typePage = new WebProjectTypePage("ProjectTypePage");
      typePage.setTitle("Web Project Type");
      typePage.setDescription("Select one of the available Web Project types.");
      addPage(typePage);
     }
     mainPage = new WizardNewProjectCreationPage("NewProjectPage");
     mainPage.setTitle("Web Project");
     mainPage.setDescription("Create a Web Project in the workspace.");
     addPage(mainPage);
     // The flag tells the main database page (false) from the runtime one (true); their values go
     // into the template as "db" and "rtDB".
     dbPage = new NewDatabaseWizardPage("NewDatabasePage", false);
     addPage(dbPage);
     rtDBPage = new NewDatabaseWizardPage("NewDatabasePage2", true);
     addPage(rtDBPage);
    }

    public boolean performFinish() {
     // Names that clash with an existing project when case is ignored are rejected before anything
     // changes in the workspace.
     if (!AbstractNewProjectWizard.checkInsensitiveCaseProjectName(mainPage.getProjectName())) {
      return false;
     }
     createNewProject();
     // Null means creation failed or was cancelled. Errors were already shown in createNewProject,
     // and returning false keeps the wizard open.
     if (newProject == null) {
      return false;
     }
     if(openEditor) {
     	// The display comes from the current page's control because the wizard dialog is still
     	// open at this point.
     	MFUIPlugin.openFile(newProject.getFile("Model.wr"), true, getContainer().getCurrentPage().getControl().getDisplay());
     }
     MFExplorerHelper.refresh(new IResource[] {Workspaces.getRoot(), newProject},
       true,
       MFExplorerHelper.findMFExplorerIds());
     return true;
    }

    private IProject createNewProject() {
     // Returns the cached project so that a repeated call does not create it again.
     if (newProject != null) {
      return newProject;
     }
     // get a project handle
     final IProject newProjectHandle = mainPage.getProjectHandle();

     // get a project descriptor
     URI location = null;
     // With default locations the URI stays null, which places the project in the workspace's
     // default location.
     if (!mainPage.useDefaults()) {
      location = mainPage.getLocationURI();
     }

     IWorkspace workspace = ResourcesPlugin.getWorkspace();
     final IProjectDescription description = workspace.newProjectDescription(newProjectHandle.getName());
     description.setLocationURI(location);
     description.setNatureIds(new String[] { "com.cyderex.ide.wrprojectnature" });
     ProjectBuilders.addBuilder(description, "com.cyderex.ide.core.wrcorebuilder");
     // create the new project operation
     final Map<String, Object> params = new HashMap<String, Object>();
     params.put("db", dbPage.getValues());
     params.put("rtDB", rtDBPage.getValues());
     params.put("locale", ProjectWizardHelper.getLocaleValues());
     // These entries are the template parameters. "enableProjectDependencies" is passed as the
     // string "false", not as a Boolean.
     params.put("enableProjectDependencies", "false");
     WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
      protected void execute(IProgressMonitor monitor) throws CoreException {
       createProject(description, newProjectHandle, params, monitor);
      }
     };

     // run the new project creation operation
     try {
      // Runs forked and cancelable, with progress in the wizard dialog.
      getContainer().run(true, true, op);
     }
     catch (InterruptedException e) {
      // Cancellation returns null without showing any message.
      return null;
     }
     catch (InvocationTargetException e) {
      Throwable t = e.getTargetException();
      if (t instanceof CoreException) {
       // A case-variant clash gets its own message, and other CoreExceptions get an exception
       // dialog. Any other throwable is logged and shown as an internal error.
       if (((CoreException) t).getStatus().getCode() == IResourceStatus.CASE_VARIANT_EXISTS) {
        MessageDialog.openError(getShell(), "Creation Problems", NLS.bind("The underlying file system is case insensitive. There is an existing project which conflicts with ''{0}''.", newProjectHandle.getName()));
       } else {
        ExceptionDialog.openException(Workbenches.getActiveShell(), "Creation Problems", "Unable to create a new web project", t);
       }
      } else {
       Logs.logError(t, WRUIPlugin.getDefault().getBundle());
       MessageDialog.openError(getShell(), "Creation Problems", NLS.bind("Internal error: {0}", t.getMessage()));
      }
      return null;
     }

     // Set only after success, so a failed or cancelled run can be tried again.
     newProject = newProjectHandle;
     return newProject;

    }

    /**
     * Create the Web Project
     * 
     * @param description
     *            a description that control the underlying directory of the
     *            project
     * @param projectHandle
     *            a handle for the project to be created
     * @param params
     *            the parameter used by the wizard template
     * @param monitor
     *            the progress monitor
     * @throws CoreException
     * @throws OperationCanceledException
     */
    void createProject(IProjectDescription description,
     final IProject projectHandle, Map<String, Object> params, IProgressMonitor monitor)
     throws CoreException, OperationCanceledException {

     InputStream inStream = null;
     File templateFile = null;
     try {
      // 3000 units are split into three sub-monitors of 1000: create, open and write Model.wr.
      monitor.beginTask(StringUtils.EMPTY, 3000);
      projectHandle.create(description, new SubProgressMonitor(monitor, 1000));
      // Cancellation is checked only here, after the project is created, so a cancel at this point
      // leaves the project in the workspace.
      if (monitor.isCanceled())
       throw new OperationCanceledException();
      projectHandle.open(IResource.BACKGROUND_REFRESH, new SubProgressMonitor(
       monitor, 1000));

      // create Model.wr file from the template
      templateFile = getTemplateFile();
      GroovyRegistry registry = new GroovyRegistry();
      GroovyTemplate template = registry.getGroovyTemplate(templateFile, null,
       GroovyHelper.CLASS_LOADER);

      StringWriter writer = new StringWriter();
      template.evaluate(params, writer);

      // The raw template output goes through WebProjectWizard.updateControlCodeAndSampleFlag
      // before it is written.
      String templateResult = WebProjectWizard.updateControlCodeAndSampleFlag(writer.toString());
      inStream = IOUtils.toInputStream(templateResult);
      
      IFile file = projectHandle.getFile("Model.wr");
      file.create(inStream, true, new SubProgressMonitor(monitor, 1000));
      //group project
      if(targetWorkingSet!=null){
       IAdaptable[] elements = targetWorkingSet.getElements();
       boolean found = false;
       // Elements that are null or do not adapt to IProject are skipped. The check stops the
       // project from being added to the set twice.
       for (IAdaptable element : elements) {
        //check if present
        IProject prj = element != null ? element.getAdapter(IProject.class) : null;
        if(prj!=null && prj.equals(projectHandle)){
         found=true;
         break;
        }
       }
       if(!found){
        // ArrayUtils.add returns a new array with the project appended; setElements then replaces
        // the set's contents with it.
        elements = (IAdaptable[]) ArrayUtils.add(elements, projectHandle);
        targetWorkingSet.setElements(elements);
       }
      }
      
      // Two marker messages, both with value 0, are saved on the new Model.wr.
      List<String> messages = new ArrayList<String>();
			messages.add("DATAMODEL=0");
			messages.add("WEBVIEW=0");
      AlphaConnectionFilterMarkerManager.saveMarker(file, messages);
     } catch (TransformException e) {
      // Only TransformException is wrapped here, with the template path in the message.
      // CoreException and OperationCanceledException pass through unchanged.
      throw new CoreException(Statuses.getErrorStatus(e,
       "Could not execute " + templateFile, WRUIPlugin
        .getDefault().getBundle()));
     } finally {
      // Runs on every path, including cancellation, so the monitor is always ended.
      IOUtils.closeQuietly(inStream);
      monitor.done();
     }
    }

    /**
     * Return just the content of the Model.wr file in a string.
     * 
     * @param params the parameter used by the wizard template
     * @param monitor the progress monitor
     * @return the evaluated model content
     * @throws CoreException
     * @throws MFException 
     */
    public String getEmptyModelAsString(Map<String, Object> params,
     IProgressMonitor monitor)
     throws CoreException, MFException {

     InputStream inStream = null;
     File templateFile = null;
     try {
    	 // Writes "locale" into the caller's map, so the map passed in must be mutable.
    	 params.put("locale", ProjectWizardHelper.getLocaleValues());
      monitor.beginTask(StringUtils.EMPTY, 3000);
      templateFile = getTemplateFile();
      GroovyRegistry registry = new GroovyRegistry();
      GroovyTemplate template = registry.getGroovyTemplate(templateFile, null,
       GroovyHelper.CLASS_LOADER);

      StringWriter writer = new StringWriter();
      template.evaluate(params, writer);
      return WebProjectWizard.updateControlCodeAndSampleFlag(writer.toString());
     } catch (TransformException e) {
      throw new CoreException(Statuses.getErrorStatus(e,
       "Could not execute " + templateFile, WRUIPlugin
        .getDefault().getBundle()));
     } finally {
      IOUtils.closeQuietly(inStream);
      monitor.done();
     }
    }

    /**
     * Choice of template: with no type id, the type page's file or else the default; with a type
     * id, that type's file or else the default. Example: an id with no registered type falls back
     * to the default template.
     */
    private File getTemplateFile() throws CoreException {
     if(projectTypeId == null) {
      return typePage != null && typePage.getProjectTemplateFile()!=null ? typePage.getProjectTemplateFile() : WebProjectTypePage.getDefaultTemplateFile();
     } else {
      WebProjectType webProjectType = WebProjectTypePage.getWebProjectType(projectTypeId);
      if(webProjectType != null) {
       return webProjectType.projectTemplateFile;
      } else {
       return WebProjectTypePage.getDefaultTemplateFile();
      }
     }
    }

    /**
     * Return the newly created Web Project.
     * 
     * @return the newly created Web Project
     */
    public IProject getNewProject() {
     return newProject;
    }

    /**
     * Holds one web project type read from an extension configuration element.
     */
    public static class WebProjectType {
     public final String id;
     public final String typeName;
     public final File projectTemplateFile;

     /**
      * Reads typeId, typeName and a template path relative to the contributing bundle. The path is
      * turned into a local file through FileLocator.toFileURL. Any failure, such as a missing
      * entry, is wrapped in a CoreException that names the path.
      */
     public WebProjectType(IConfigurationElement type) throws CoreException {
      id = type.getAttribute("typeId");
      typeName = type.getAttribute("typeName");
      String templateFilePath = null;
      try {
       String pluginId = ((IExtension) type.getParent()).getNamespaceIdentifier();
       templateFilePath = type.getAttribute("projectTemplateFile");
       Bundle bundle = Platform.getBundle(pluginId);
       projectTemplateFile = new File(FileLocator.toFileURL(bundle.getEntry(templateFilePath)).getFile());
      } catch (Throwable e) {
       throw new CoreException(Statuses.getErrorStatus(e,
        "Could not read " + templateFilePath, WRUIPlugin
         .getDefault().getBundle()));
      }
     }
    }
}
