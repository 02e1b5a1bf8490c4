/*
 * Radio toolbar action that restricts the synchronization tree to incoming objects.
 */
package com.cyderex.ide.ui.dbsync.actions;

import com.cyderex.ide.ui.dbsync.Constants;
import com.cyderex.ide.ui.dbsync.DBSyncImages;
import com.cyderex.ide.ui.dbsync.wizards.SynchronizationPage;

import org.eclipse.jface.action.Action;

public class IncomingFilterAction extends Action {

  private SynchronizationPage page;

  public IncomingFilterAction(SynchronizationPage page) {
    super("Show Only Incoming Objects", Action.AS_RADIO_BUTTON);
    setImageDescriptor(DBSyncImages.getDescriptor(DBSyncImages.Key.INCOMING_FILTER));
    setToolTipText("Show Only Incoming Objects");
    this.page = page;
  }

  @Override
  public void run() {
    // The filter is set first so that the following update of the category nodes uses the incoming
    // status.
    page.getDBSyncTree().setFilter(Constants.Status.IN);
    page.getDBSyncTree().update(Constants.TREE_CATEGORIES, null);
  }

}
