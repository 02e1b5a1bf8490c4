/*
 * Radio-style toolbar action that removes the sync tree's status filter, so every object is shown,
 * and re-updates the tree's category nodes.
 */
package com.cyderex.ide.ui.dbsync.actions;

import com.cyderex.ide.ui.dbsync.Constants;
import com.cyderex.ide.ui.dbsync.DBSyncImages;
import com.cyderex.ide.ui.dbsync.wizards.SynchronizationPage;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

public class NoFilterAction extends Action {

	private SynchronizationPage page;

	public NoFilterAction(SynchronizationPage page) {
		super("Show All Objects", IAction.AS_RADIO_BUTTON);
		this
				.setImageDescriptor(DBSyncImages
						.getDescriptor(DBSyncImages.Key.NO_FILTER));
		this.setToolTipText("Show All Objects");
		this.page = page;
	}

	@Override
	public void run() {
		// Null is passed where the other filter actions pass a status such as Status.OUT.
		page.getDBSyncTree().setFilter(null);
		// Re-updates the category nodes so that the filter change becomes visible.
		page.getDBSyncTree().update(Constants.TREE_CATEGORIES, null);
	}
}
