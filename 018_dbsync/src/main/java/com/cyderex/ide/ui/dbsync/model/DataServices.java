package com.cyderex.ide.ui.dbsync.model;

import com.cyderex.ide.ui.dbsync.DBSyncImages;

import org.eclipse.swt.graphics.Image;

/**
 * The data services tables of the project (schema and table prefix), an outgoing root node of the
 * sync model, exported as a whole from the database type's script like the job store.
 */
public class DataServices extends ScriptTablesNode {

	protected DataServices(SyncNode parent, DBSyncModel syncModel) {
		super("DataServices", "Data Services Mapping", parent, syncModel);
	}

	@Override
	public Image getImage() {
		return DBSyncImages.get(DBSyncImages.Key.DATA_SERVICES_MAPPING);
	}
}
