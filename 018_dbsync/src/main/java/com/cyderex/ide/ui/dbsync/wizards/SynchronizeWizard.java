package com.cyderex.ide.ui.dbsync.wizards;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.jobs.JobsSchedulerThread;
import com.cyderex.commons.mf.ui.dialogs.DBExceptionDialog;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.ui.dbsync.Constants;
import com.cyderex.ide.ui.dbsync.DBSyncHelper;
import com.cyderex.ide.ui.dbsync.DatabaseUpdater;
import com.cyderex.ide.ui.dbsync.ProjectUpdater;
import com.cyderex.ide.ui.dbsync.SQLStatement;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;
import com.cyderex.ide.ui.jobs.AppendDatabaseMetaDataJob;
import com.cyderex.ide.ui.jobs.FixDatabaseMetaDataJob;
import com.cyderex.ide.ui.jobs.RefreshDatabaseJob;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

public class SynchronizeWizard extends Wizard implements IWorkbenchWizard {

  protected SynchronizationPage syncPage;
  protected SQLPage ddlPage;
  private IProject project;
  private DBSyncModel syncModel;
  private Set<IMFElement> selectedElements;
  private boolean skipFirstStep = false; //whether to skip selection-page or not
  private boolean refreshDatabaseOnFinish = true; //whether to refresh database on finish or not

  /**
   * Constructor for SynchronizeWizard.
   */
  public SynchronizeWizard(IProject project, DBSyncModel syncModel,
      Set<IMFElement> selectedElements) {
    this.project = project;
    this.syncModel = syncModel;
    this.selectedElements = selectedElements;
  }

  public void setSkipFirstStep(boolean skipFirstStep) {
    this.skipFirstStep = skipFirstStep;
  }

  public void setRefreshDatabaseOnFinish(boolean refreshDatabaseOnFinish) {
    this.refreshDatabaseOnFinish = refreshDatabaseOnFinish;
  }

  /**
   * Adding the pages to the wizard.
   */
  public void addPages() {
    // When the first step is skipped, syncPage stays null and the SQL page is the only page.
    if (!skipFirstStep) {
      syncPage = new SynchronizationPage(syncModel);
      addPage(syncPage);
    }
    ddlPage = new SQLPage(project, syncModel);
    addPage(ddlPage);
  }

  /**
   * This method is called when 'Finish' button is pressed in
   * the wizard. We will create an operation and run it
   * using wizard as execution context.
   */
  public boolean performFinish() {
    WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
      public void execute(IProgressMonitor monitor) throws InvocationTargetException,
          InterruptedException {
        try {
          List<SQLStatement> sqlList = ddlPage.getSQLList();

          monitor.beginTask("", 100);
          SubProgressMonitor subMonitor = null;

          // This is true whenever the list is non-empty, even if execution is switched off on the
          // SQL page; running and saving each check their own page flag.
          boolean wasScriptExecuted = !sqlList.isEmpty();
          //execute and save SQL script
          if (wasScriptExecuted) {
            subMonitor = new SubProgressMonitor(monitor, 70, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);
            final Element dbError = executeSQLScript(sqlList, subMonitor);
            if (dbError != null) {
              Display display = getShell().getDisplay();
              // execute() runs in a forked thread, so the dialog has to be opened on the UI
              // thread. It is posted asynchronously, so the remaining steps carry on.
              display.asyncExec(new Runnable() {
                public void run() {
                  String title = "Error - SQL executed with errors";
                  DBExceptionDialog dialog = new DBExceptionDialog(
                      getContainer().getShell(), title, dbError);
                  dialog.open();
                }
              });
            }
            //save SQL
            subMonitor = new SubProgressMonitor(monitor, 10, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);
            saveSQLScript(sqlList, subMonitor);
          }

          //update data-model and refresh database if necessary
          subMonitor = new SubProgressMonitor(monitor, sqlList.isEmpty() ? 100 : (ddlPage.executeSQL()) ? 20 : 90, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);
          updateDataModel(subMonitor);
          // The refresh is skipped unless the page's execute option is set.
          if (refreshDatabaseOnFinish && ddlPage.executeSQL()) {
            refreshDatabase();
          }
        } catch (Throwable e) {
          // The original error is wrapped here and unwrapped again in performFinish, so the dialog
          // shows the real cause.
          throw new InvocationTargetException(e);
        } finally {
          monitor.done();
        }
      }
    };
    try {
      // This forks a worker thread and cannot be cancelled.
      getContainer().run(true, false, op);
    } catch (Throwable e) {
      Throwable e2 = e;
      String msg = "An exception occurred performing final operations";
      if (e2 instanceof InvocationTargetException) {
        e2 = ((InvocationTargetException) e2).getCause();
      }
      ExceptionDialog.openException(getContainer().getShell(),
          Constants.SYNC_ERROR_MSG, msg, e2);
      // Returning false keeps the wizard open after the error dialog.
      return false;
    }
    return true;
  }

  /** Executes the SQL script statements.
   *
   * @param sqlList The list of SQL Statements to execute.
   * @param monitor Progress Monitor object
   * @throws Throwable
   */
  private Element executeSQLScript(List<SQLStatement> sqlList,
      IProgressMonitor monitor) throws Throwable {
    try {
      // No statements are run, so there is no database error to report.
      if (!ddlPage.executeSQL())
        return null;

      //execute SQL script
      DatabaseUpdater dbUpdater = new DatabaseUpdater(project, sqlList,
          syncModel.getDatabase(), true);
      return dbUpdater.updateDatabase(monitor);
    } finally {
      // Done is called even on the early return, so the 70 units are still used up.
      monitor.done();
    }
  }

  /** Saves the SQL script file under 'DBScripts' folder
   *
   * The list of SQL Statements is saved in the target file
   * chosen on the SQL page.
   *
   * @param sqlList The list of SQL Statements to save.
   * @param monitor  monitor Progress Monitor object
   * @throws Throwable
   */
  private void saveSQLScript(List<SQLStatement> sqlList,
      IProgressMonitor monitor) throws Throwable {
    try {
      if (!ddlPage.saveSQL()) {
        return;
      }
      monitor.beginTask("Saving SQL Script", 100);
      monitor.subTask("");

      String sqlScript = DBSyncHelper.getSQLScript(sqlList).toString();

      String targetFile = ddlPage.getTargetFile();
      IFolder dbScripts = getDBScriptsFolder();

      if (!dbScripts.exists()) {
        dbScripts.create(true, true, new SubProgressMonitor(monitor, 20));
      } else {
        monitor.worked(20);
      }

      IPath relativePath = new Path(targetFile);
      IFile sqlFile = dbScripts.getFile(relativePath);

      // This fails if a file with this name already exists in the folder.
      sqlFile.create(IOUtils.toInputStream(sqlScript), true,
          new SubProgressMonitor(monitor, 80));
    } finally {
      monitor.done();
    }
  }

  /** Returns the 'DBScripts' folder with the SQL script files.
   *
   * If the default folder 'DBScripts' does not exist, a folder whose
   * name matches it ignoring case is looked up among the project members.
   *
   * @return the 'DBScripts' folder with the SQL script files
   */
  private IFolder getDBScriptsFolder() throws Throwable {

    IFolder dbScripts = project.getFolder("DBScripts");
    if (dbScripts.exists()) {
      return dbScripts;//default folder
    }

    // Only direct children of the project are searched.
    for (IResource resource : project.members()) {
      if ((resource instanceof IFolder)
          && resource.getName().equalsIgnoreCase("DBScripts")) {
        dbScripts = (IFolder) resource;
        break;
      }
    }

    // If no folder matches, this is the handle for "DBScripts", which does not exist yet, and the
    // caller creates it.
    return dbScripts;
  }

  /**
   * Sets the window title and enables the progress monitor.
   */
  public void init(IWorkbench workbench, IStructuredSelection selection) {
    setWindowTitle("Database Synchronizer");
    setNeedsProgressMonitor(true);
  }

  /**
   * Always returns false; callers get no result from the project update.
   */
  private boolean updateDataModel(IProgressMonitor monitor) throws Throwable {
    monitor.beginTask("Updating DomainModel Mapping", 100);
    monitor.subTask("");
    try {
      monitor.worked(20);
      Display asyncDisplay = PlatformUI.getWorkbench().getDisplay();
      // The project update runs on the UI thread and this method waits for it.
      asyncDisplay.syncExec(new Runnable() {
        @Override
        public void run() {
          ProjectUpdater projectUpdater = new ProjectUpdater(syncModel);
          projectUpdater.updateProject();
        }
      });
    } finally {
      monitor.worked(80);
      monitor.done();
    }
    return false;
  }

  /**
   * Builds the refresh, append and fix metadata jobs and hands them to a scheduler thread; this
   * method does not wait for them.
   */
  private void refreshDatabase() {
    List<Job> jobs = new ArrayList<Job>();

    jobs.add(new RefreshDatabaseJob(project, syncModel.getDatabase(), syncModel.getDatabaseType(), selectedElements));
    // The flag is true only when elements were passed to the constructor.
    jobs.add(new AppendDatabaseMetaDataJob(project, syncModel.getDatabase(), selectedElements != null));
    jobs.add(new FixDatabaseMetaDataJob(syncModel.getDatabase()));

    JobsSchedulerThread scheduler = new JobsSchedulerThread(jobs);
    scheduler.start();
  }

}
