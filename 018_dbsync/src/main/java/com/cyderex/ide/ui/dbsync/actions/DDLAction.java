/*
 * Generates SQL DDL for the selected model elements and is enabled only when they all map to
 * exactly one database. It needs at least one database local to the project before handing the
 * project and elements to DatabaseDDLGenerator.
 */
package com.cyderex.ide.ui.dbsync.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.dbsync.Constants;
import com.cyderex.ide.ui.dbsync.DatabaseDDLGenerator;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;

public class DDLAction extends AbstractDBSyncAction {

  @Override
  protected boolean mappedDBRequired() {
    return true;
  }

  @Override
  public void run() {
    try {
      Set<IMFElement> elements = getElements();
      if (!elements.isEmpty()) {
        // The web project, and so the workspace project, comes from the first element's root only.
        IWebProject webProject = (IWebProject) elements.iterator().next()
            .getRootElement();

        IProject project = MFPlugin.getDefault().getFile(webProject)
            .getProject();

        List<IDatabase> dbs = webProject.getDomainModel().getDatabaseList();
        Iterator<IDatabase> iterator = dbs.iterator();
        while (iterator.hasNext()) {
          IDatabase db = iterator.next();
          // Databases belonging to another project are removed through the iterator so the list
          // can be changed while walking it.
          if (EnterpriseCore.belongsToOtherProject(db)) {
            iterator.remove();
          }
        }
        if (dbs.isEmpty()) {
          MessageDialog.openInformation(Workbenches.getActiveShell(),
              "Generate SQL",
              "Unable to generate SQL, no local database found.");
          return;
        }
        new DatabaseDDLGenerator(project, elements).execute();
      }

    } catch (Throwable e) {
      // Any Throwable, including errors raised by the generator, is reported in a dialog with its
      // details.
      ExceptionDialog.openException(Workbenches.getActiveShell(),
          Constants.DDL_ERROR_MSG,
          "Unable to generate the SQL for the selected elements", e);
    }
  }

}
