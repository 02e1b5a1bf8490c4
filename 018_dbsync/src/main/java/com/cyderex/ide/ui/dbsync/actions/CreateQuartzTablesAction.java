/*
 * Offers, for a selected database, to create the job store tables. The action is enabled only when
 * the first selected element is the database its root names as job database, and the root's job
 * store type is "Database". run repeats that check and asks for confirmation. It then schedules
 * the database refresh jobs followed by the job store mapping job on a JobsSchedulerThread.
 */
package com.cyderex.ide.ui.dbsync.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.jobs.JobsSchedulerThread;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.actions.RefreshDatabaseAction;
import com.cyderex.ide.ui.jobs.CreateJobStoreMappingJob;

import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;

public class CreateQuartzTablesAction extends PluginSelectionAction {

  @Override
  public String getModelId() {
    return "webml";
  }

  @Override
  protected boolean calculateEnabled() {
    if (getDatabase() != null) {
      return true;
    }
    return false;
  }

  private IDatabase getDatabase() {
    List<IMFElement> elements = SelectionHelper.getModelElements(
        getSelection(), true);
    if (elements.isEmpty()) {
      return null;
    }
    if (elements.get(0) instanceof IDatabase) {
      IDatabase db = (IDatabase) elements.get(0);
      // Both root attributes must match; a job store type other than "Database" disables the
      // action even when this database is named as job database.
      if ("Database".equals(db.getRootElement().valueOf("@jobStoreType"))
          && db.getRootElement().valueOf("@db:jobDatabase")
              .equals(db.valueOf("@id"))) {
        return db;
      }
    }

    return null;
  }

  @Override
  public void run() {
    try {
      IDatabase db = getDatabase();
      if (db == null) {
        MessageDialog.openError(Workbenches.getActiveShell(),
            "Job Database Unspecified",
            "The Job Database has not been specified");
        return;
      }
      boolean execute = MessageDialog.openConfirm(Workbenches.getActiveShell(),
          "Confirm Creation",
          "The Job Store mapping will be created on the database, continue?");
      if (!execute) {
        return;
      }
      List<Job> jobs = RefreshDatabaseAction.getRefreshJobs(db);
      // A null job list from RefreshDatabaseAction aborts without creating anything; the mapping
      // job is appended last so it follows the refresh jobs in the list.
      if (jobs == null) {
        return;
      }
      jobs.add(new CreateJobStoreMappingJob(db));
      JobsSchedulerThread scheduler = new JobsSchedulerThread(jobs);
      scheduler.start();
    } catch (Exception e) {
      // Failures here are only logged, not shown to the user.
      Logs.logError(e, "An error occurred refreshing database",
          WRUIPlugin.getDefault().getBundle());
    }
  }

}
