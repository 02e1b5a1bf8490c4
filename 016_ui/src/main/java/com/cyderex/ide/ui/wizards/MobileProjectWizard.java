/*
 * Eclipse new-project wizard that creates a project with the mobile nature. Its single page is the
 * standard project creation page, with a pattern selection part appended to that page's control.
 * performFinish checks the name, then createNewProject runs the static createProject inside a
 * workspace operation with a cancelable progress monitor, reports failures in dialogs, and caches
 * the created handle. After a successful creation, performFinish opens Model.wr and refreshes the
 * explorers. createProject builds the description with nature and builder, creates and opens the
 * project, renders a Groovy template into Model.wr, applies the chosen patterns, creates one
 * folder per image kind and saves filter markers on the model file.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.resources.ProjectBuilders;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.model.IModelPersister;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.editors.AlphaConnectionFilterMarkerManager;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerHelper;
import com.cyderex.commons.mf.ui.patterns.IModelPatternCreator;
import com.cyderex.commons.mf.ui.patterns.PatternsSelectionPart;
import com.cyderex.commons.mf.ui.wizards.AbstractNewProjectWizard;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyRegistry;
import com.cyderex.commons.transform.groovy.GroovyTemplate;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.patterns.LoginAndHomeMobileModel;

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
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceStatus;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

@SuppressWarnings("restriction")
public class MobileProjectWizard extends Wizard implements INewWizard {
    /**
     * Path inside the com.cyderex.ide.ui bundle, resolved in createProject.
     */
    private static final String TEMPLATE_FILE = "Projects/Mobile.template";

    /**
     * Computed once from the nature's label and reused in the window title, the page texts and the
     * error dialogs.
     */
    private static final String TITLE = CydeRexNatures.getProjectNatureLabel("com.cyderex.ide.MobileNature");

    private WizardNewProjectCreationPage mainPage;
    private IProject newProject;
    /**
     * The only constructor sets this to true, so Model.wr is opened after every successful finish.
     */
    private final boolean openEditor;
    /**
     * This wizard creates the part and disposes of it in dispose.
     */
    private final PatternsSelectionPart fPatternsSelectionPart;

    public MobileProjectWizard() throws CoreException {
        this.openEditor = true;
        this.fPatternsSelectionPart = new PatternsSelectionPart(
                Lists.<IModelPatternCreator> newArrayList(
                        LoginAndHomeMobileModel.INSTANCE), getClass().getSimpleName());
    }

    @Override
    public void dispose() {
        super.dispose();
        fPatternsSelectionPart.dispose();
    }

    @Override
    public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
        setNeedsProgressMonitor(true);
        setWindowTitle("New " + TITLE);
        setDefaultPageImageDescriptor(WebMLImages.ADD_MOBILE_PROJECT_WIZBAN.getDescriptor());
        // Dialog settings are stored under the class's simple name.
        setDialogSettings(WRUIPlugin.getDefault().retrieveDialogSettings(getClass().getSimpleName()));
    }

    @Override
    public void addPages() {
        // Overriding setControl adds the pattern part into the page's own composite once that
        // composite exists. The cast relies on the control being a Composite.
        mainPage = new WizardNewProjectCreationPage("NewProjectPage") {
            @Override
            protected void setControl(Control parent) {
                super.setControl(parent);
                fPatternsSelectionPart.createControl(((Composite) parent));
            }
        };
        mainPage.setTitle(TITLE);
        mainPage.setDescription("Create a " + TITLE + " in the workspace.");
        addPage(mainPage);
    }

    @Override
    public boolean performFinish() {
        // Returning false keeps the wizard open when the name conflicts with an existing project
        // regardless of case.
        if (!AbstractNewProjectWizard.checkInsensitiveCaseProjectName(this.mainPage.getProjectName())) {
            return false;
        }
        createNewProject(this.fPatternsSelectionPart.getCheckedPatterns());
        // A null project means creation was cancelled or failed, and any failure has already been
        // reported inside createNewProject.
        if (this.newProject == null) {
            return false;
        }
        if (openEditor) {
            MFUIPlugin.openFile(this.newProject.getFile("Model.wr"), true, getContainer().getCurrentPage().getControl().getDisplay());
        }
        MFExplorerHelper.refresh(new IResource[] { Workspaces.getRoot(), this.newProject }, true, MFExplorerHelper.findMFExplorerIds());
        return true;
    }

    private IProject createNewProject(final IModelPatternCreator[] patterns) {
        // A successful result is cached, so a repeated finish does not create a second project.
        if (newProject != null) {
            return newProject;
        }

        // get a project handle
        final IProject newProjectHandle = mainPage.getProjectHandle();

        // get the project location, null when using the default one
        final URI location = !mainPage.useDefaults() ? mainPage.getLocationURI() : null;

        // The operation runs createProject as one workspace-modifying operation, so its resource
        // changes are batched.
        WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
            @Override
            protected void execute(IProgressMonitor monitor) throws CoreException {
                createProject(newProjectHandle, location, patterns, monitor);
            }
        };

        // run the new project creation operation
        try {
            // Runs in a forked thread with cancelation allowed. The container maps an
            // OperationCanceledException from createProject to InterruptedException.
            getContainer().run(true, true, op);
        } catch (InterruptedException e) {
            // Cancellation is silent: no dialog appears, and performFinish returns false.
            return null;
        } catch (InvocationTargetException e) {
            // one of the steps failed
            Throwable t = e.getTargetException();
            if (t instanceof CoreException) {
                // A case-variant conflict on a case-insensitive file system gets a specific
                // message naming the project.
                if (((CoreException) t).getStatus().getCode() == IResourceStatus.CASE_VARIANT_EXISTS) {
                    MessageDialog.openError(getShell(), "Creation Problems", NLS.bind(
                            "The underlying file system is case insensitive. There is an existing project which conflicts with ''{0}''.",
                            newProjectHandle.getName()));
                } else {
                    ExceptionDialog.openException(Workbenches.getActiveShell(), "Creation Problems", "Unable to create a new " + TITLE, t);
                }
            } else {
                // A non-CoreException failure is logged and shown as an internal error with its
                // message.
                Logs.logError(t, WRUIPlugin.getDefault().getBundle());
                MessageDialog.openError(getShell(), "Creation Problems", NLS.bind("Internal error: {0}", t.getMessage()));
            }
            return null;
        }
        // The handle is stored only after the operation completes without error.
        newProject = newProjectHandle;
        return newProject;
    }

    /**
     * Creates and opens the project, writes Model.wr from the template, applies the patterns, and
     * creates one folder per image kind. A cancel leaves as the OperationCanceledException, any
     * other Exception as a CoreException.
     */
    public static void createProject(final IProject newProjectHandle, final URI location, final IModelPatternCreator[] patterns, IProgressMonitor monitor) throws CoreException, OperationCanceledException {

        // These values feed the Groovy template: the project name, plus the locale values under
        // the key locale.
        Map<String, Object> params = Maps.newHashMap();
        params.put("projectName", newProjectHandle.getName());
        params.put("locale", ProjectWizardHelper.getLocaleValues());
        IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(newProjectHandle.getName());
        description.setLocationURI(location);

        // set the mobile nature and builder
        description.setNatureIds(new String[] { "com.cyderex.ide.MobileNature" });
        // Adds the mobile project builder to the description before the project is created, so the
        // first build uses it.
        ProjectBuilders.addBuilder(description, "com.cyderex.ide.core.mobileprojectbuilder");

        InputStream inStream = null;

        try {
            // The 3000 units split into three 1000-unit slices: project creation, opening, and
            // writing Model.wr. Folder creation uses a NullProgressMonitor and reports nothing.
            monitor.beginTask("", //$NON-NLS-1$
                    3000);
            newProjectHandle.create(description, new SubProgressMonitor(monitor, 1000));
            // Cancellation is checked explicitly only here; later steps notice a cancel only
            // through their own sub-monitors.
            if (monitor.isCanceled()) {
                throw new OperationCanceledException();
            }

            // BACKGROUND_REFRESH opens the project without waiting for a full local refresh.
            newProjectHandle.open(IResource.BACKGROUND_REFRESH, new SubProgressMonitor(monitor, 1000));

            // FileLocator.toFileURL turns the bundle entry into a file URL, which may mean
            // extracting it to disk, so that the template can be read as a File.
            File templateFile = new File(FileLocator.toFileURL(Platform.getBundle("com.cyderex.ide.ui").getEntry(TEMPLATE_FILE)).getFile());
            GroovyRegistry registry = new GroovyRegistry();
            GroovyTemplate template = registry.getGroovyTemplate(templateFile, null, GroovyHelper.CLASS_LOADER);
            StringWriter writer = new StringWriter();
            template.evaluate(params, writer);
            // The rendered template passes through WebProjectWizard's post-processing before it is
            // written.
            String templateResult = WebProjectWizard.updateControlCodeAndSampleFlag(writer.toString());
            inStream = IOUtils.toInputStream(templateResult);
            IFile file = newProjectHandle.getFile("Model.wr");
            // Passing true for force makes create proceed even when the workspace is out of sync
            // with the file system.
            file.create(inStream, true, new SubProgressMonitor(monitor, 1000));

            // The model is read back from the new file, each creator edits the same root, and it
            // is written once. The id provider is disposed even if a creator throws.
            if (patterns != null && patterns.length > 0) {
                IModelPersister modelPersister = MFRegistry.getModelPersister("webml");
                IMFRootElement rootElement = modelPersister.readModel(file, null).rootElement;
                IMFIdProvider idProvider = MFUIPlugin.initIdProvider(rootElement, newProjectHandle);
                try {
                    for (IModelPatternCreator patternCreator : patterns) {
                        patternCreator.create(rootElement);
                    }
                    modelPersister.writeModel(rootElement, file, false);
                } finally {
                    idProvider.dispose();
                }
            }

            for (MobileBuildImagesWizard.Context.ImageKind imageKind : MobileBuildImagesWizard.Context.ImageKind.values()) {
                // One folder per image kind constant, named by that kind's folderName.
                IFolder imgFolder = newProjectHandle.getFolder(imageKind.folderName);
                imgFolder.create(true, true, new NullProgressMonitor());
            }

            List<String> messages = new ArrayList<String>();
            messages.add("DATAMODEL=0");
            messages.add("WEBVIEW=0");
            // Saves the two marker entries on the model file.
            AlphaConnectionFilterMarkerManager.saveMarker(file, messages);

        } catch (OperationCanceledException e) {
            // A cancelled creation removes the project from the workspace; files on disk are kept.
            if (newProjectHandle.exists()) {
                newProjectHandle.delete(false, true, null);
            }
            // Rethrown so the container reports the run as interrupted.
            throw e;
        } catch (Exception e) {
            // Any other exception, including a CoreException from an earlier step, is wrapped in a
            // new error status that names the template path.
            throw new CoreException(Statuses.getErrorStatus(e, "Could not execute " + TEMPLATE_FILE, WRUIPlugin.getDefault().getBundle()));
        } finally {
            // closeQuietly accepts a null stream, which happens when a step fails before the
            // template is rendered.
            IOUtils.closeQuietly(inStream);
            monitor.done();
        }
    }

    /**
     * Null until a finish has succeeded.
     */
    public IProject getNewProject() {
        return newProject;
    }

}
