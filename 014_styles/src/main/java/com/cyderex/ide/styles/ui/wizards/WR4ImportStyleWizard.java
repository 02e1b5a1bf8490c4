/*
 * Creates a new workspace project from a CydeRex 4.x style folder. Its two pages share one context
 * map: the first supplies "sourceDir" and "styleName", and the cores page may add "cores". On
 * finish a workspace operation creates and opens a project with the style nature, imports the
 * style through the helper, and then imports any checked cores and the shared files. After a
 * successful run, files the helper reports as not imported are listed in a dialog.
 */
package com.cyderex.ide.styles.ui.wizards;

import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.ui.dialogs.NotImportedTemplatesDialog;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

/**
 * Wizard for importing a new WR4.x style.
 */
public class WR4ImportStyleWizard extends Wizard implements IImportWizard {

    private WR4ImportStyleWizardPage mainPage;
    private WR4ImportStyleCoresPage  coresPage;
    /**
     * Filled only by the pages; performFinish reads it.
     */
    private Map<String, Object>      context    = new HashMap<String, Object>();
    /**
     * Replaced at the start of each import run, so getNotImportedFiles after the run reads the
     * instance that did the work.
     */
    private WR4ImportStyleHelper     importHelper = new WR4ImportStyleHelper();

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench,
     * org.eclipse.jface.viewers.IStructuredSelection)
     */
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        setWindowTitle("CydeRex 4.x Import Style Wizard");
        // Needed because performFinish runs the operation in a forked thread with a progress bar.
        setNeedsProgressMonitor(true);
        setDialogSettings(StylesPlugin.getDefault().retrieveDialogSettings(
                getClass().getSimpleName()));
        mainPage = new WR4ImportStyleWizardPage("CydeRex 4.x Style", context);
        // Pages are built here and only added in addPages, so init must run first.
        coresPage = new WR4ImportStyleCoresPage("CydeRex 4.x Cores", context);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.wizard.IWizard#addPages()
     */
    public void addPages() {
        super.addPages();
        addPage(mainPage);
        addPage(coresPage);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.wizard.IWizard#performFinish()
     */
    public boolean performFinish() {
        // Read on the UI thread before forking. Finish is possible from the first page because the
        // cores page counts as complete from the start; then "cores" is absent and only the style
        // is imported.
        final String styleName = (String) context.get("styleName");
        final File sourceDir = (File) context.get("sourceDir");
        WorkspaceModifyOperation op = new WorkspaceModifyOperation(null) {

            protected void execute(IProgressMonitor monitor)
                    throws CoreException {
                try {
                    Set<Map> cores = (Set<Map>) context.get("cores");
                    // Sums the sub-monitor shares below: 50 + 50 + 2000 for create, open and style
                    // import, plus 50 per core and 2000 for shared files when cores are chosen.
                    // With 3 cores, 2100 + 150 + 2000 = 4250.
                    int work = 2100
                            + ((cores != null && !cores.isEmpty()) ? (cores
                                    .size() * 50 + 2000) : 0);
                    monitor.beginTask("Importing", work);
                    IWorkspace workspace = ResourcesPlugin.getWorkspace();
                    IProjectDescription description = workspace
                            .newProjectDescription(styleName);
                    description
                            .setNatureIds(new String[] { "com.cyderex.ide.styles.wrstylenature" });
                    IProject project = workspace.getRoot().getProject(styleName);
                    project.create(description, new SubProgressMonitor(monitor,
                            50));// 50

                    project.open(IResource.BACKGROUND_REFRESH,
                            new SubProgressMonitor(monitor, 50));// 50
                    importHelper = new WR4ImportStyleHelper();
                    importHelper.importStyle(sourceDir, project,
                            new SubProgressMonitor(monitor, 2000));// 2000

                    // Shared files are imported only when at least one core is selected.
                    if (cores != null && !cores.isEmpty()) {
                        for (Map map : cores) {
                            if (Boolean.TRUE.equals(map.get("isGroup"))) {
                                importHelper.importGroupCore(map, project,
                                        new SubProgressMonitor(monitor, 50));// 50
                            } else {
                                importHelper.importUnitCore(map, project,
                                        new SubProgressMonitor(monitor, 50));// 50
                            }
                        }
                        importHelper.importSharedFiles(sourceDir, project,
                                new SubProgressMonitor(monitor, 2000));// 2000
                    }
                } finally {
                    monitor.done();
                }
            }
        };

        try {
            // Forked and cancelable; cancelling arrives as InterruptedException and errors arrive
            // wrapped in InvocationTargetException. Returning false keeps the wizard open, and
            // nothing here removes a project created before the failure.
            getContainer().run(true, true, op);
        } catch (InterruptedException e) {
            return false;
        } catch (InvocationTargetException e) {
            Throwable exc = e.getTargetException();
            ExceptionDialog.openException(getShell(), "Import problems",
                    "Unable to import the style", exc, true);
            return false;
        }

        // Reached only after a successful run; the import still counts as finished even if some
        // files were skipped.
        Map<File, Exception> files = importHelper.getNotImportedFiles();
        if (!files.isEmpty()) {
            NotImportedTemplatesDialog dialog = new NotImportedTemplatesDialog(
                    getShell(), files);
            dialog.open();
        }
        return true;
    }
}
