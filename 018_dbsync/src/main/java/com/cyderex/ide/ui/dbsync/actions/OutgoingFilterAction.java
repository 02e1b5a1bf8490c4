/*
 * Radio-style toolbar action that sets the sync tree's filter to Status.OUT, so only outgoing
 * objects are shown, and then re-updates the tree's category nodes.
 */
package com.cyderex.ide.ui.dbsync.actions;

import com.cyderex.ide.ui.dbsync.Constants;
import com.cyderex.ide.ui.dbsync.DBSyncImages;
import com.cyderex.ide.ui.dbsync.wizards.SynchronizationPage;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

public class OutgoingFilterAction extends Action {

	private SynchronizationPage page;

	public OutgoingFilterAction(SynchronizationPage page) {
		super("Show Only Outgoing Objects", IAction.AS_RADIO_BUTTON);
		this.setImageDescriptor(DBSyncImages.getDescriptor(DBSyncImages.Key.OUTGOING_FILTER));
		this.setToolTipText("Show Only Outgoing Objects");
		this.page = page;
	}

	public void run() {
		page.getDBSyncTree().setFilter(Constants.Status.OUT);
		// Without this update the new filter would not be applied to the displayed categories.
		page.getDBSyncTree().update(Constants.TREE_CATEGORIES, null);
	}
}
