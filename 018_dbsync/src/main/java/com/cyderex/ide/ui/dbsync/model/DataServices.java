package com.cyderex.ide.ui.dbsync.model;

import com.cyderex.ide.ui.dbsync.Constants;
import com.cyderex.ide.ui.dbsync.DBSyncImages;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.graphics.Image;

/**
 * The data services tables of the project (schema and table prefix), an outgoing root node of the
 * sync model, exported as a whole from the database type's script like the job store.
 */
public class DataServices extends SyncNode {

	private String schema;
	private String tablePrefix;
	private boolean incomplete;

	protected DataServices(SyncNode parent, DBSyncModel syncModel) {
		super("DataServices", Constants.Status.OUT, parent, syncModel);
		setModelName("Data Services Mapping");
		setId("DataServices");
	}

	/**
	 * Null whenever schemas are ignored, as for table nodes.
	 */
	public String getSchema() {
		return getSyncModel().ignoreSchema() ? null : schema;
	}

	public void setSchema(String schema) {
		this.schema = StringUtils.defaultIfEmpty(schema, null);
	}

	public String getTablePrefix() {
		return tablePrefix;
	}

	public void setTablePrefix(String tablePrefix) {
		this.tablePrefix = tablePrefix;
	}

	/**
	 * True when some of the tables already exist: the mapping is then replaced.
	 */
	public boolean isIncomplete() {
		return incomplete;
	}

	public void setIncomplete(boolean incomplete) {
		this.incomplete = incomplete;
	}

	@Override
	public String getLabel() {
		return getModelName();
	}

	@Override
	public Image getImage() {
		return DBSyncImages.get(DBSyncImages.Key.DATA_SERVICES_MAPPING);
	}
}
