/*
 * Drives a wizard that deploys a web project to a free cloud account: it waits for the cloud
 * application to run, checks whether a project database element named CloudDB matches the cloud
 * database, optionally synchronizes it, then launches the deployment. Work is split between the
 * controller, which holds the wizard flags and starts the long steps through JFace ModalContext,
 * the nested DatabaseManager, which verifies, creates, refreshes and aligns the database element,
 * and ApplicationInfo, which resolves the free account and its application once per controller.
 * The expected order is prepareEnvironmenteAndCheckDB, then alignDatabase when isDBSynchRequired
 * reports true, then deploy. UI-bound work such as editor commands, metadata fixing and monitor
 * updates is handed to the display thread with syncExec, while blocking cloud and synchronizer
 * calls run on worker threads.
 */
package com.cyderex.ide.deploy.ui.wizard;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.cyderex.cloud.CloudApplication;
import com.cyderex.cloud.Database;
import com.cyderex.cloud.client.CloudStatus;
import com.cyderex.cloud.model.ICloudService;
import com.cyderex.cloud.model.ICydeRexCloudService;
import com.cyderex.commons.base.Objects2;
import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.editors.Editors;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.PasswordHelper;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.CredentialsInfo;
import com.cyderex.commons.startup.Engine;
import com.cyderex.eclipse.cloud.core.CloudCore;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;
import com.cyderex.ide.deploy.core.launching.CydeRexCloudLaunchConfigurationDelegate;
import com.cyderex.ide.deploy.ui.DeployUI;
import com.cyderex.ide.deploy.ui.generator.actions.GenerateAndRunOnCloudAction;
import com.cyderex.ide.model.IDBError;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.dbsync.Constants;
import com.cyderex.ide.ui.dbsync.DBSyncException;
import com.cyderex.ide.ui.dbsync.DatabaseSynchronizer;
import com.cyderex.ide.ui.dbsync.ModelFactory;
import com.cyderex.ide.ui.dbsync.model.SyncNode;
import com.cyderex.ide.ui.jobs.AppendDatabaseMetaDataJob;
import com.cyderex.ide.ui.jobs.FixDatabaseMetaDataJob;
import com.cyderex.ide.ui.jobs.RefreshDatabaseJob;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.PartInitException;

/**
 * Holds per-wizard state, so one instance serves one wizard run; its flags are read by the wizard
 * pages to decide which step is enabled next.
 */
public final class GenerateAndRunOnCloudWizardController
{
    /**
     * True only when the system property named after this class plus ".debug" equals "true" in any
     * letter case; an absent property or any other value leaves it false and suppresses the timing
     * logs.
     */
    static boolean          DEBUG    = Boolean.TRUE.toString().equalsIgnoreCase(System
                                                 .getProperty(GenerateAndRunOnCloudWizardController.class.getName()
                                                         + ".debug"));
    /**
     * Read the same way from the ".simulate" property; when true, cloud and database work is
     * replaced by sleeps and placeholder values, so the wizard flow can run without a cloud
     * account.
     */
    static boolean          SIMULATE = Boolean.TRUE.toString().equalsIgnoreCase(System
                                                 .getProperty(GenerateAndRunOnCloudWizardController.class.getName()
                                                         + ".simulate"));
    /**
     * Built lazily by getApplicationInfo, because building it contacts the cloud services and
     * recreates the free account service.
     */
    private ApplicationInfo applicationInfo = null;

    private final IWebProject         webProject;
    private final IProject            project;
    /**
     * Raised while the prepare-and-check step runs, both by prepareEnvironmenteAndCheckDB and
     * inside the runner, and cleared in their finally blocks.
     */
    private boolean                   isEnvironmenteAndCheckDBInProgress;
    /**
     * Set only when the prepare-and-check step ends uncanceled with the application in RUNNING
     * state (or, under SIMULATE, after the simulated loop completes uncanceled).
     */
    private boolean                   isEnvironmenteAndCheckDBReady;
    /**
     * Starts as true, so until verifyDB has run a database synchronization is treated as needed.
     */
    private boolean                   isDBSynchRequired                 = true;
    /**
     * Set by alignDatabase only when its progress part was not canceled; a failing alignment
     * leaves it false.
     */
    private boolean                   fIsAligned;
    /**
     * One manager per controller, so its refreshed flag carries over between repeated verify and
     * align calls in the same wizard.
     */
    private final DatabaseManager     databaseManager                   = new DatabaseManager();

    public GenerateAndRunOnCloudWizardController(IWebProject webProject)
    {
        // Fails fast with a NullPointerException on a null project; the project is derived from
        // the model file that holds the web project.
        this.webProject = Preconditions.checkNotNull(webProject);
        this.project = MFPlugin.getDefault().getFile(webProject).getProject();
        Preconditions.checkNotNull(this.project);
    }

    public IWebProject getWebProject()
    {
        return this.webProject;
    }

    public IProject getProject()
    {
        return this.project;
    }

    /**
     * Prints unconditionally to standard output; each caller checks DEBUG itself, except the
     * simulation notice in doVerifyDB.
     */
    static final void log(String message)
    {
        System.out.println(message);
    }

    void dispose()
    {
        log("Dispose");
    }

    /**
     * The first call builds ApplicationInfo, which deletes and recreates the free account service
     * and fetches its application; the field is never reset, so this happens at most once per
     * controller.
     */
    private ApplicationInfo getApplicationInfo()
    {
        if (this.applicationInfo == null)
        {
            this.applicationInfo = new ApplicationInfo();
        }
        return this.applicationInfo;
    }

    boolean isEnvironmenteAndCheckDBInProgress()
    {
        return this.isEnvironmenteAndCheckDBInProgress;
    }

    boolean isEnvironmenteAndCheckDBReady()
    {
        return this.isEnvironmenteAndCheckDBReady;
    }

    /**
     * Body of the prepare step, run by ModalContext; it checks the application state, verifies the
     * database and records readiness, honoring cancellation between each stage.
     */
    private final IRunnableWithProgress prepareAndCheckRunner = new IRunnableWithProgress()
    {
        public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
        {
            final long t = System.currentTimeMillis();
            try
            {
                if (DEBUG)
                {
                    log("Start preparing and check db (R=" + GenerateAndRunOnCloudWizardController.this.isEnvironmenteAndCheckDBReady
                                + "; P=" + GenerateAndRunOnCloudWizardController.this.isEnvironmenteAndCheckDBInProgress + ")");
                }
                // The total is UNKNOWN, so the monitor shows indeterminate progress; only the task
                // name changes.
                monitor.beginTask(null, IProgressMonitor.UNKNOWN);
                // Running the step again after it already succeeded throws IllegalStateException,
                // which the catch below wraps into InvocationTargetException.
                Preconditions.checkState(!GenerateAndRunOnCloudWizardController.this.isEnvironmenteAndCheckDBReady);
                GenerateAndRunOnCloudWizardController.this.isEnvironmenteAndCheckDBInProgress = true;
                // Simulation ticks once per second for up to 14 seconds, updating the task name,
                // and marks readiness only when no cancel arrived.
                if (SIMULATE)
                {
                    for (int i = 0; i < 14; i++)
                    {
                        Thread.sleep(1000);
                        if (monitor.isCanceled())
                        {
                            break;
                        }
                        monitor.setTaskName("Task name " + (i + 1));
                    }
                    if (!monitor.isCanceled())
                    {
                        GenerateAndRunOnCloudWizardController.this.isEnvironmenteAndCheckDBReady = true;
                    }
                } else {
                    if (!monitor.isCanceled())
                    {
                        // An already running application only gets a fixed 3000 ms pause;
                        // otherwise the delegate blocks until it runs and the application is
                        // fetched again so its status below is current.
                        if (getApplicationInfo().getApplication().getStatus() == CloudStatus.RUNNING)
                        {
                            Thread.sleep(3000);
                        } else {
                            CydeRexCloudLaunchConfigurationDelegate
                                    .waitForApplicationRunning(getApplicationInfo().getApplication(), GenerateAndRunOnCloudWizardController.this.getApplicationInfo()
                                            .getFreeAccount(), monitor);
                            getApplicationInfo().updateApplication();
                        }
                    }

                    if (!monitor.isCanceled())
                    {
                        // verifyDB returns true when a synchronization is needed, including when
                        // it stopped early on cancellation.
                        GenerateAndRunOnCloudWizardController.this.isDBSynchRequired = GenerateAndRunOnCloudWizardController.this.databaseManager.verifyDB(getApplicationInfo()
                                .getApplication(), getWebProject(), getProject(), monitor);
                    }

                    if (!monitor.isCanceled())
                    {
                        // Readiness is re-read from the cloud status, so an application that
                        // stopped meanwhile leaves the wizard not ready.
                        GenerateAndRunOnCloudWizardController.this.isEnvironmenteAndCheckDBReady = getApplicationInfo().getApplication()
                                .getStatus() == CloudStatus.RUNNING;
                    }
                }

                // done is skipped after a cancel, leaving the monitor as the cancellation left it.
                if (!monitor.isCanceled())
                {
                    monitor.done();
                }
            }
            catch (Exception exception)
            {
                // Every failure, including InterruptedException from the sleeps and the
                // IllegalStateException above, reaches the caller as InvocationTargetException.
                throw new InvocationTargetException(exception);
            } finally {
                // Cleared in every outcome, so a failure or cancel never leaves the wizard stuck
                // in the in-progress state.
                GenerateAndRunOnCloudWizardController.this.isEnvironmenteAndCheckDBInProgress = false;
                if (DEBUG)
                {
                    log("Preparing and check db is done in " + (System.currentTimeMillis() - t) + " (R="
                                + GenerateAndRunOnCloudWizardController.this.isEnvironmenteAndCheckDBReady + "; P="
                                + GenerateAndRunOnCloudWizardController.this.isEnvironmenteAndCheckDBInProgress + ")");
                }
            }
        }
    };

    /**
     * Sets the in-progress flag before ModalContext starts, so it is already true while the runner
     * is being set up; with fork true the runner works on a separate thread while the display
     * keeps handling events, and its exceptions surface here.
     */
    void prepareEnvironmenteAndCheckDB(IProgressMonitor monitor, Display display) throws InvocationTargetException,
            InterruptedException
    {
        this.isEnvironmenteAndCheckDBInProgress = true;
        try
        {
            ModalContext.run(this.prepareAndCheckRunner, true, monitor, display);
        }
        finally
        {
            // Cleared again after ModalContext returns or throws, matching the runner's own
            // finally.
            this.isEnvironmenteAndCheckDBInProgress = false;
        }
    }

    boolean isDBSynchRequired()
    {
        return this.isDBSynchRequired;
    }

    /**
     * Body of the align step, run by ModalContext; it delegates to DatabaseManager.alignDatabase
     * with the same monitor.
     */
    private final IRunnableWithProgress aligningDBRunner = new IRunnableWithProgress()
    {
        public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
        {
            final long t = System.currentTimeMillis();
            try
            {
                if (DEBUG)
                {
                    log("Start aligning db");
                }
                monitor.beginTask(null, IProgressMonitor.UNKNOWN);

                // Blocks until the synchronizer thread finishes; an exception from it is rethrown
                // unchecked and wrapped below.
                GenerateAndRunOnCloudWizardController.this.databaseManager.alignDatabase(getApplicationInfo().getApplication(), getWebProject(),
                        getProject(), monitor);
                if (!monitor.isCanceled())
                {
                    monitor.done();
                }
            }
            catch (Exception exception)
            {
                throw new InvocationTargetException(exception);
            } finally {
                // Clears the same in-progress flag used by the prepare step, whatever the outcome.
                GenerateAndRunOnCloudWizardController.this.isEnvironmenteAndCheckDBInProgress = false;
                if (DEBUG)
                {
                    log("Aligning db is done in " + (System.currentTimeMillis() - t));
                }
            }
        }

    };

    /**
     * Failures propagate as InvocationTargetException before the aligned flag is touched, so
     * fIsAligned becomes true only after an uncanceled, successful run.
     */
    void alignDatabase(ProgressMonitorPart progressMonitorPart, Display display) throws InvocationTargetException,
            InterruptedException
    {
        ModalContext.run(this.aligningDBRunner, true, progressMonitorPart, display);
        if (!progressMonitorPart.isCanceled())
        {
            this.fIsAligned = true;
        }
    }

    boolean isAligned()
    {
        return this.fIsAligned;
    }

    /**
     * Returns true on success and never returns false; any failure is thrown as RuntimeException.
     */
    boolean deploy()
    {
        if (DEBUG)
        {
            log("Deploy now!");
        }

        // Simulation only shows a warning dialog, posted with asyncExec so this method does not
        // wait for the user, and skips the real launch.
        if (SIMULATE)
        {
            Displays.getDisplay().asyncExec(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        MessageDialog.openWarning(Workbenches.getActiveShell(), "Generate and Run on Cloud",
                                "Deploy now!!!");
                    }
                    catch (Throwable exception)
                    {
                        Logs.logError(exception, DeployUI.getDefault().getBundle());
                    }
                }
            });
            return true;
        }
        try
        {
            // The configuration ties the project and web project to the free account and its
            // application, all taken from the cached ApplicationInfo.
            ILaunchConfiguration configuration = GenerateAndRunOnCloudAction.createFreeAccountLauchConfiguration(this.project,
                    this.webProject, getApplicationInfo().getFreeAccount(), getApplicationInfo().getApplication());
            // The public URL attribute is set only on a working copy: the application hostname
            // prefixed with the http scheme.
            if (configuration instanceof ILaunchConfigurationWorkingCopy)
            {
                ((ILaunchConfigurationWorkingCopy) configuration).setAttribute(DeployLaunchAttribute.APP_PUBLIC_URL.getKey(),
                        "http://" + getApplicationInfo().getApplication().getHostname());
            }
            CydeRexCloudLaunchConfigurationDelegate delegate = new CydeRexCloudLaunchConfigurationDelegate();
            try
            {
                IEditorPart editorPart = null;
                // Looks for Model.wr at the project root; only an editor open on exactly this file
                // is saved before launching.
                IFile modelFile = project.getFile("Model.wr");
                // Editors whose input cannot be restored throw PartInitException and are skipped,
                // so the search continues with the next editor.
                for (IEditorReference editor: Editors.getEditors())
                {
                    IFileEditorInput input = null;
                    try {
                        input = Objects2.as(editor.getEditorInput(), IFileEditorInput.class);
                    } catch (PartInitException e1) {
                        // Ignore this partInitException 
                        continue;
                    }
                    if (input != null && modelFile.equals(input.getFile())) {
                        // getEditor(false) does not restore an editor that was never materialized,
                        // so editorPart can stay null and nothing is saved.
                        editorPart = editor.getEditor(false);
                        break;
                    }
                }
                if (editorPart != null && editorPart.isDirty())
                {
                    final ISaveablePart editor = editorPart;
                    // BusyIndicator.showWhile runs the save on the calling thread with a busy
                    // cursor and returns when it ends; save errors are logged there, not rethrown.
                    BusyIndicator.showWhile(Displays.getDisplay(), new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                editor.doSave(new NullProgressMonitor());
                            }
                            catch (Throwable exception)
                            {
                                Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault()
                                        .getBundle());
                            }
                        }
                    });
                    // If the save failed, the editor is still dirty and this throws; the catch
                    // below only logs it, so the launch still proceeds with the file as it is on
                    // disk.
                    Preconditions.checkState(!editorPart.isDirty());
                }
            }
            catch (Exception exception)
            {
                Logs.logError(exception, "Unable to save dirty editors", DeployUI.getDefault().getBundle());
            }
            // Launches whether or not the save succeeded; a launch failure is wrapped by the outer
            // catch.
            delegate.doLaunch(configuration, this.webProject, new NullProgressMonitor());
            return true;
        }
        catch (Throwable exception)
        {
            // Wraps every failure, checked or not, into one RuntimeException with a fixed message
            // and the cause attached.
            throw new RuntimeException("An error occurred deploying application on free cloud account", exception);
        }
    }

    /**
     * Its refreshed flag records whether CloudDB metadata has been fully read, so later checks
     * skip the costly refresh.
     */
    static final class DatabaseManager
    {
        private boolean fRefreshed;

        private DatabaseManager()
        {
        }

        /**
         * Wraps doVerifyDB for timing; the result is assigned inside the return so the finally can
         * log it, and on an exception the log reports false.
         */
        private boolean verifyDB(final CloudApplication application, final IWebProject webProject, final IProject project,
                IProgressMonitor monitor)
        {
            if (DEBUG)
            {
                log("Verify DB");
            }
            boolean result = false;
            final long t = System.currentTimeMillis();
            try
            {
                return result = doVerifyDB(application, webProject, project, monitor);
            }
            finally
            {
                if (DEBUG)
                {
                    log("Verify DB is " + (result ? "" : "not ") + "required done in : " + (System.currentTimeMillis() - t));
                }
            }
        }

        /**
         * Returns true when a synchronization is needed: the CloudDB element is missing, the work
         * was canceled, or a mapping node is out of sync.
         */
        private boolean doVerifyDB(final CloudApplication application, final IWebProject webProject, IProject project,
                IProgressMonitor monitor)
        {
            if (DEBUG)
            {
                log("DB verify is started");
            }
            monitor.subTask("Verifying Database mapping");
            if (SIMULATE)
            {
                log("During simulation is always required");
                return true;
            }
            // Without a CloudDB element the database cannot be compared, so creation and sync are
            // both reported as needed and nothing is created here.
            if (webProject.getElementById("CloudDB") == null)
            {
                if (DEBUG)
                {
                    log("Special DB is missing => creation + DBSync are required");
                }
                return true;
            }
            try
            {
                // CloudDB exists at this point, so retrieveDatabase returns the existing element
                // rather than creating one.
                IDatabase database = retrieveDatabase(application, webProject, project);
                if (monitor.isCanceled())
                {
                    return true;
                }
                // Existing metadata whose partialRefresh attribute is not "true" counts as a full
                // refresh, so the refresh below is skipped.
                if (!this.fRefreshed && !SIMULATE)
                {
                    IMFElement metadata = database.getDBMetaData();
                    if (metadata != null && !metadata.valueOf("@partialRefresh").equals("true"))
                    {
                        if (DEBUG)
                        {
                            log("DB already refreshed");
                        }
                        this.fRefreshed = true;
                    }
                }
                if (monitor.isCanceled())
                {
                    return true;
                }
                // Refreshes when no full metadata is known yet; the refreshed flag is set only if
                // refreshMetadata returns normally, so a failure leaves it false and the next
                // verify tries again.
                if (!this.fRefreshed)
                {
                    if (DEBUG)
                    {
                        log("Refresh DB");
                    }
                    long t = System.currentTimeMillis();
                    try
                    {
                        if (SIMULATE)
                        {
                            try
                            {
                                Thread.sleep(6000);
                            }
                            catch (InterruptedException exception)
                            {
                                Thread.currentThread().interrupt();
                            }
                        } else {
                            // The database type is looked up by the name reported by the cloud
                            // database, and that type drives the metadata refresh.
                            IDBType dbType = DBPlugin.getDefault().getDBConfig()
                                    .getDBTypeByName(application.getDatabase().getDatabaseType());
                            refreshMetadata(database, dbType, project, monitor);
                        }
                        this.fRefreshed = true;
                    }
                    finally
                    {
                        if (DEBUG)
                        {
                            log("DB refreshed in : " + (System.currentTimeMillis() - t));
                        }
                    }
                }

                // Builds the comparison between the model and the refreshed metadata; the first
                // node whose status is OUT makes the result true, and only a full pass with no OUT
                // node returns false.
                ModelFactory factory = new ModelFactory(database, null);
                for (Object element: factory.createSynchronizationModel().getAllNodes())
                {
                    SyncNode node = (SyncNode) element;
                    if (monitor.isCanceled())
                    {
                        return true;
                    }
                    if (Constants.Status.OUT == node.getStatus())
                    {
                        return true;
                    }
                }
            }
            catch (DBSyncException exception)
            {
                // Throwables.propagate rethrows the checked DBSyncException wrapped in a
                // RuntimeException, so the caller sees a failure rather than a result.
                Throwables.propagate(exception);
                return true;
            }
            return false;
        }

        /**
         * Runs the synchronizer on its own thread and waits for it; progress and cancellation
         * reach the caller's monitor only through the wrapper below.
         */
        private void alignDatabase(final CloudApplication application, final IWebProject webProject, final IProject project,
                IProgressMonitor monitor)
        {
            monitor.setTaskName("Synchronizing Database");
            // Creates CloudDB first if it is missing, so aligning also works when verify found no
            // database element.
            IDatabase database = retrieveDatabase(application, webProject, project);
            final DatabaseSynchronizer dbSynchronizer = new DatabaseSynchronizer(project, database);
            // Forwards cancel checks, cancel requests and task names to the caller's monitor on
            // the display thread; done is emptied so the synchronizer cannot end the outer
            // monitor, and the inherited NullProgressMonitor methods such as worked do nothing.
            final NullProgressMonitor syncMonitor = new NullProgressMonitor()
            {
                @Override
                public void done()
                {
                }

                @Override
                public boolean isCanceled()
                {
                    // The one-element array carries the answer out of the runnable; if reading the
                    // monitor throws, the error is logged and false is returned.
                    final boolean[] r = new boolean[1];
                    Displays.getDisplay().syncExec(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                r[0] = monitor.isCanceled();
                            }
                            catch (Throwable exception)
                            {
                                Logs.logError(exception, DeployUI.getDefault().getBundle());
                            }
                        }
                    });
                    return r[0];
                }

                @Override
                public void setCanceled(final boolean cancelled)
                {
                    Displays.getDisplay().syncExec(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                monitor.setCanceled(cancelled);
                            }
                            catch (Throwable exception)
                            {
                                Logs.logError(exception, DeployUI.getDefault().getBundle());
                            }
                        }
                    });
                }

                @Override
                public void setTaskName(final String name)
                {
                    Displays.getDisplay().syncExec(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                monitor.setTaskName(name);
                            }
                            catch (Throwable exception)
                            {
                                Logs.logError(exception, DeployUI.getDefault().getBundle());
                            }
                        }
                    });
                }
            };
            // Holds a failure from the synchronizer thread so it can be rethrown on the calling
            // thread after join.
            final Throwable[] exceptions = new Throwable[1];
            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        dbSynchronizer.executeSilent(false, true, syncMonitor);
                        // Marks the caller's monitor done on the display thread only when the sync
                        // was not canceled.
                        if (!syncMonitor.isCanceled())
                        {
                            Displays.getDisplay().syncExec(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        monitor.done();
                                    }
                                    catch (Throwable exception)
                                    {
                                        Logs.logError(exception, DeployUI.getDefault().getBundle());
                                    }
                                }
                            });
                        }
                    }
                    catch (Throwable exception)
                    {
                        // Any throwable, errors included, is kept instead of ending the thread, so
                        // it is not lost.
                        exceptions[0] = exception;
                    }
                }
            };
            // The synchronizer runs on its own named thread, and this method waits for that
            // thread to end, so it returns only when synchronization ends.
            Thread syncThread = new Thread(runnable, "GenerateAndRunOnCloud.DBSync");
            // Because the align runner is forked by ModalContext, the join below runs off the
            // display thread, which stays free to serve the syncExec calls made by the wrapper
            // monitor.
            syncThread.start();
            try
            {
                syncThread.join();
            }
            catch (InterruptedException exception)
            {
                // Restores the interrupt flag before propagate wraps the checked
                // InterruptedException into a RuntimeException.
                Thread.currentThread().interrupt();
                Throwables.propagate(exception);
            }
            if (exceptions[0] != null)
            {
                // Runtime exceptions and errors from the sync thread are rethrown as they are;
                // checked ones are wrapped in RuntimeException.
                Throwables.propagate(exceptions[0]);
            }
        }

        /**
         * Returns the CloudDB element, creating it through an undoable editor command when it is
         * absent.
         */
        private IDatabase retrieveDatabase(final CloudApplication application, final IWebProject webProject,
                final IProject project)
        {
            IDatabase db = (IDatabase) webProject.getElementById("CloudDB");
            if (db == null)
            {
                // Creation is allowed only while no refresh has been recorded, since that flag
                // describes an existing CloudDB element.
                Preconditions.checkState(!this.fRefreshed);
                if (DEBUG)
                {
                    log("Special DB is missing: create and add it now!");
                }

                long t = System.currentTimeMillis();
                try
                {
                    final IDatabase[] dbHolder = new IDatabase[1];
                    final Throwable[] exceptions = new Throwable[1];
                    // The command must run on the UI thread because it is executed against the
                    // open domain model graph editor. Any failure inside is kept and rethrown
                    // below, so a database that cannot be created is never returned as null.
                    Displays.getDisplay().syncExec(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                IDomainModel domainModel = webProject.getDomainModel();
                                // Under SIMULATE no cloud database details are passed; otherwise
                                // the command requires them.
                                _Command cmd = new _Command(SIMULATE ? null : application.getDatabase(), domainModel, project);
                                MFGraphEditor domainModelEditor = null;
                                // Matches the graph editor by identity with the domain model
                                // object; the first match wins.
                                for (MFGraphEditor editor: MFEditorHelper.getMFMultiEditorFor(webProject).getGraphEditorList())
                                {
                                    if (editor.getGraphEditorElement() == domainModel)
                                    {
                                        domainModelEditor = editor;
                                        break;
                                    }
                                }
                                // The domain model must be open in the project's multi-editor;
                                // otherwise this throws, and the catch below keeps the error.
                                Preconditions.checkNotNull(domainModelEditor);
                                cmd.setEditor(domainModelEditor);
                                // Running the command through the editor helper lets the editor
                                // record it, so the creation can be undone; execute fills
                                // cmd.database.
                                MFEditorHelper.executeCommand(webProject, cmd);
                                // A command that produced no database makes this throw, and the
                                // catch turns it into the failure rethrown below.
                                dbHolder[0] = Preconditions.checkNotNull(cmd.database);
                            }
                            catch (Throwable exception)
                            {
                                exceptions[0] = exception;
                            }
                        }
                    });
                    if (exceptions[0] != null)
                    {
                        Throwables.propagate(exceptions[0]);
                    }
                    // Reached only on success, so db is the element just created.
                    db = dbHolder[0];
                }
                finally
                {
                    if (DEBUG)
                    {
                        log("Added special DB in " + (System.currentTimeMillis() - t));
                    }
                }
            }
            return db;
        }

        /**
         * Refreshes the metadata in three stages: read the database with foreign keys, append the
         * metadata to the model, then fix it, stopping early on cancellation.
         */
        private static void refreshMetadata(IDatabase db, IDBType dbType, IProject project, IProgressMonitor monitor)
        {
            // first run synchronously refresh DB
            RefreshDatabaseJob refreshDatabaseJob = new RefreshDatabaseJob(project, db, dbType, null);
            // The job reads this property as the string "true"; the job is then run directly on
            // the calling thread instead of being scheduled.
            refreshDatabaseJob.setProperty("includeForeignKeys", "true");
            refreshDatabaseJob.run(new NullProgressMonitor());

            // An early return after a cancel also skips the error check at the end.
            if (monitor.isCanceled())
            {
                return;
            }

            // append and fix the metadata synchronously on the UI thread
            Display.getDefault().syncExec(new Runnable()
            {
                @Override
                public void run()
                {
                    // Two units, one for appending and one for fixing, each handed out with
                    // newChild(1).
                    SubMonitor sub = SubMonitor.convert(monitor, 2);
                    try
                    {
                        // Waits for the job manager family named by the class object before the
                        // next stage uses the refreshed data.
                        waitForJob(RefreshDatabaseJob.class);

                        // append the database metadata
                        AppendDatabaseMetaDataJob appendMetaDataJob = new AppendDatabaseMetaDataJob(project,
                                db, false);
                        appendMetaDataJob.appendMetaData(sub.newChild(1));

                        if (monitor.isCanceled())
                        {
                            return;
                        }

                        // Waits the same way for the append family before fixing.
                        waitForJob(AppendDatabaseMetaDataJob.class);

                        // fix the database metadata
                        FixDatabaseMetaDataJob fixDatabaseMetaDataJob = new FixDatabaseMetaDataJob(
                                db)
                        {
                            // Refreshes the current property tab after fixing so the displayed
                            // properties reflect the new metadata.
                            @Override
                            public IStatus runInUIThread(IProgressMonitor monitor)
                            {
                                IStatus status = super.runInUIThread(monitor);
                                SelectionHelper.refreshCurrentPropertyTab();
                                return status;
                            }
                        };
                        // Called directly because this code already runs on the display thread
                        // through syncExec.
                        fixDatabaseMetaDataJob.runInUIThread(sub.newChild(1));
                        if (monitor.isCanceled())
                        {
                            return;
                        }

                        waitForJob(FixDatabaseMetaDataJob.class);
                        // Missing metadata throws here and is only logged below, not propagated.
                        Preconditions.checkNotNull(db.getDBMetaData());
                    }
                    catch (Exception exception)
                    {
                        // Failures inside are logged only; a failed refresh shows up to the caller
                        // only through the database error checked after syncExec returns.
                        Logs.logError(exception, DeployUI.getDefault().getBundle());
                    }
                    finally
                    {
                        // Finishes the sub-monitor whether the stages completed, returned early or
                        // failed.
                        sub.done();
                    }
                }
            });

            // An error recorded on the database element turns into a RuntimeException carrying its
            // text.
            IDBError error = db.getDBError();
            if (error != null)
            {
                throw new RuntimeException("Unable to refresh the database metadata: " + error.getText());
            }
        }

        /**
         * Waits for the job family named by the class; an interrupt is swallowed and the join
         * retried, so the method returns only after a join completes normally.
         */
        static void waitForJob(Class<? extends Job> jobClass)
        {
            boolean end = false;
            while (!end)
            {
                try
                {
                    Job.getJobManager().join(jobClass, null);
                    end = true;
                }
                catch (InterruptedException e)
                {
                    // no op
                }
            }
        }

        /**
         * Undoable editor command that adds the CloudDB element to the domain model, recording
         * every change so undo and redo replay them.
         */
        static final class _Command extends SelectionCommand
        {
            /**
             * Filled by execute and read back by retrieveDatabase after the command has run.
             */
            IDatabase     database;
            private final IDomainModel  domainModel;
            private Database cloudDBInfo;
            private final IProject fProject;
            /**
             * Collects the attribute and node changes made by execute, which undo and redo then
             * replay.
             */
            private final RedoUndoOperations operations = new RedoUndoOperations();

            public _Command(Database cloudDBInfo, IDomainModel domainModel, IProject project)
            {
                super(domainModel.getModelId());
                // Fails fast when the domain model has no root element; changes are made relative
                // to that root.
                setRootElement((IMFElement) Preconditions.checkNotNull(domainModel.getRootElement()));
                this.domainModel = domainModel;
                if (SIMULATE)
                {
                    this.cloudDBInfo = null;
                } else {
                    // Outside simulation, null cloud database details throw here, before the
                    // command reaches the editor.
                    this.cloudDBInfo = Preconditions.checkNotNull(cloudDBInfo);
                }
                this.fProject = project;
            }

            /**
             * Replays the recorded undo operations and closes the session, as execute and redo do.
             */
            public final void undo()
            {
                this.operations.executeUndoOperations();
                this.endOperationSession();
            }

            public final void redo()
            {
                this.operations.executeRedoOperations();
                this.endOperationSession();
            }

            public boolean canExecute()
            {
                return true;
            }

            public void execute()
            {
                MFElement specialDB = WebMLElementHelper.createElement(IDatabase.class);
                this.database = (IDatabase) specialDB;
                // This id is what doVerifyDB and retrieveDatabase look up, so changing it breaks
                // both checks.
                specialDB.setAttribute("id", "CloudDB");
                if (SIMULATE)
                {
                    specialDB.setAttribute("name", "Foo DB");
                } else {
                    specialDB.setAttribute("name", this.cloudDBInfo.getDatabaseName());
                    String dbType = this.cloudDBInfo.getDatabaseType();
                    specialDB.setAttribute("type", dbType);
                    IDBType dbt = DBPlugin.getDefault().getDBConfig().getDBTypeByName(dbType);
                    // Fills the sample URL of the database type: every <host>, <port> and
                    // <database> placeholder is replaced with the public host, JDBC port and
                    // database name; a placeholder absent from the sample is left as is.
                    String url = dbt.getSampleURL();
                    url = StringUtils.replace(url, "<host>", this.cloudDBInfo.getPublicHost());
                    url = StringUtils.replace(url, "<port>", this.cloudDBInfo.getJdbcPort());
                    url = StringUtils.replace(url, "<database>", this.cloudDBInfo.getDatabaseName());
                    specialDB.setAttribute("url", url);
                    specialDB.setAttribute("username", this.cloudDBInfo.getUsername());
                    // Marks the stored password as encrypted; the password itself is encrypted
                    // with PasswordHelper before it is stored.
                    specialDB.setAttribute("cryptedPassword", "true");
                    specialDB.setAttribute("password", PasswordHelper.encrypt(this.cloudDBInfo.getPassword()));
                }

                // Only for projects with this nature, the root gets the CloudDB reference and the
                // bpm_ table prefix, each set only if empty so existing values are kept, and
                // recorded so undo restores them.
                if (ProjectNatures.hasNature(this.fProject, "com.cyderex.bpm.businessmodelingnature"))
                {

                    IMFRootElement rootElement = getRootElement();
                    if (Strings.isNullOrEmpty(rootElement.valueOf("@db:database")))
                    {
                        Operations.changeAttributeValue(rootElement, "db:database", "CloudDB", this.operations,
                                rootElement);
                    }
                    if (Strings.isNullOrEmpty(rootElement.valueOf("@db:tablePrefix")))
                    {
                        Operations.changeAttributeValue(rootElement, "db:tablePrefix", "bpm_", this.operations, rootElement);
                    }
                }
                // Cleared after use so the command no longer holds the cloud database details,
                // including the password.
                this.cloudDBInfo = null;
                // Adds the element under the domain model and records the addition, so undo
                // removes it.
                Operations.addNode(specialDB, this.domainModel, null, false, this.operations, getRootElement());
                this.endOperationSession();
            }
        }
    }

    /**
     * Pairs the free account service with its cloud application; the application can be refetched
     * to read a newer status.
     */
    private static final class ApplicationInfo
    {
        private final ICydeRexCloudService freeAccount;
        private CloudApplication                   application;

        public ApplicationInfo()
        {
            // Fails with a message if no free account service can be created, then fetches the
            // application at once, so a built instance always has both.
            this.freeAccount = Preconditions.checkNotNull(getFreeCloudService(),
                    "Unable to retrieve the free cloud account");
            updateApplication();
        }

        void updateApplication()
        {
            // Refetches the application list and keeps the first entry; an empty list throws a
            // NullPointerException with the given message.
            this.application = Preconditions.checkNotNull(getFreeApplication(this.freeAccount),
                    "Missing application for free cloud account");
        }

        public ICydeRexCloudService getFreeAccount()
        {
            return this.freeAccount;
        }

        public CloudApplication getApplication()
        {
            return this.application;
        }

        /**
         * Any existing service named "Free CydeRex Cloud Account" is deleted and a new one is
         * created from the current credentials, each time ApplicationInfo is built.
         */
        private ICydeRexCloudService getFreeCloudService()
        {
            long t = System.currentTimeMillis();
            try
            {
                ICydeRexCloudService freeAccount = null;
                // The first service of the right type with the fixed free account name is taken,
                // so only that one is deleted.
                for (ICloudService service: CloudCore.getDefault().getCloudServices().getCloudServiceList())
                {
                    if (service instanceof ICydeRexCloudService
                            && service.getName().equals("Free CydeRex Cloud Account"))
                    {
                        freeAccount = (ICydeRexCloudService) service;
                        break;
                    }
                }
                if (freeAccount != null)
                {
                    CloudCore.getDefault().deleteCloudService(freeAccount);
                }
                // The new free account is created from the name and serial in the current
                // credentials.
                CredentialsInfo credentialsInfo = Engine.getCurrentConfiguration().getCredentialsInfo();
                return CloudCore.getDefault().createCydeRexCloudFreeAccount(credentialsInfo.name, credentialsInfo.serial);
            }
            finally
            {
                if (DEBUG)
                {
                    log("getFreeCloudService : " + (System.currentTimeMillis() - t));
                }
            }
        }

        private CloudApplication getFreeApplication(ICydeRexCloudService freeAccount)
        {
            long t = System.currentTimeMillis();
            try
            {
                List<CloudApplication> apps = null;
                try
                {
                    // The callable's raw list is cast without checks; elements are assumed to be
                    // CloudApplication.
                    apps = (List) freeAccount.getCloudApplicationListCallable().call();
                }
                catch (Exception exception)
                {
                    // Any failure of the remote call is wrapped with the cause attached.
                    throw new RuntimeException("Unable to retrieve the free cloud application", exception);
                }
                // Null or empty results give null, which updateApplication turns into an error;
                // otherwise the first application is used and any further ones are ignored.
                if (apps == null || apps.isEmpty())
                {
                    return null;
                }
                return apps.get(0);
            }
            finally
            {
                if (DEBUG)
                {
                    log("getFreeApplication : " + (System.currentTimeMillis() - t));
                }
            }
        }
    }
}
