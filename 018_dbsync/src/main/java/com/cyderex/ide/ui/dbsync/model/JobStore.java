package com.cyderex.ide.ui.dbsync.model;

import com.cyderex.ide.ui.dbsync.DBSyncImages;

import org.eclipse.swt.graphics.Image;

/**
 * The Quartz job store tables of the project (schema and table prefix), an outgoing root node of
 * the sync model. It is exported as a whole from the database type's script.
 */
public class JobStore extends ScriptTablesNode {

	protected JobStore(SyncNode parent, DBSyncModel syncModel) {
		super("JobStore", "Job Store Mapping", parent, syncModel);
	}

	@Override
	public Image getImage() {
		return DBSyncImages.get(DBSyncImages.Key.JOB_STORE_MAPPING);
	}
}
