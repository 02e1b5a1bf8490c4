/*
 * Starts database synchronization for the selected model elements. It takes the root web project
 * of the first selected element, finds that project's workspace project, and filters the domain
 * model's databases down to those that do not belong to another project. With none left it tells
 * the user so; otherwise a DatabaseSynchronizer wizard runs over the whole selection.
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
import com.cyderex.ide.ui.dbsync.DatabaseSynchronizer;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;

public class SynchronizeAction extends AbstractDBSyncAction {

    public void run() {
        try {
            Set<IMFElement> elements = getElements();
            if( !elements.isEmpty() ) {
                IWebProject rootElement = ( IWebProject )elements.iterator().next().getRootElement();
                IProject project = MFPlugin.getDefault().getFile( rootElement ).getProject();
                List<IDatabase> dbs = rootElement.getDomainModel().getDatabaseList();
                // Entries are removed through the iterator, so they leave the list returned by
                // getDatabaseList itself; the result only decides whether the wizard starts.
                for( Iterator<IDatabase> iterator = dbs.iterator(); iterator.hasNext(); )
                    if( EnterpriseCore.belongsToOtherProject( iterator.next() ) )
                        iterator.remove();
                if( dbs.isEmpty() )
                    MessageDialog.openInformation( Workbenches.getActiveShell(), "Synchronize",
                            "No local database to synchronize found." );
                else
                    new DatabaseSynchronizer( project, elements )
                            .executeWizard();
            }
        } catch( Throwable e ) {
            // Any failure, errors included, is shown in a dialog instead of reaching the caller.
            ExceptionDialog.openException( Workbenches.getActiveShell(), Constants.SYNC_ERROR_MSG,
                    "Unable to synchronize the database", e );
        }
    }

    @Override
    protected boolean mappedDBRequired() {
        return false;
    }

}
