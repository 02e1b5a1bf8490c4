package com.cyderex.ide.ui.dbsync.model;

import com.cyderex.ide.ui.dbsync.Constants;
import com.cyderex.ide.ui.dbsync.DBSyncImages;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.graphics.Image;

/**
 * The Quartz job store tables of the project (schema and table prefix), an outgoing root node of
 * the sync model. It is exported as a whole from the database type's script.
 */
public class JobStore extends SyncNode {

	private String schema;
	private String tablePrefix;
	private boolean incomplete;

	protected JobStore(SyncNode parent, DBSyncModel syncModel) {
		super("JobStore", Constants.Status.OUT, parent, syncModel);
		setModelName("Job Store Mapping");
		setId("JobStore");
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
		return DBSyncImages.get(DBSyncImages.Key.JOB_STORE_MAPPING);
	}
}
