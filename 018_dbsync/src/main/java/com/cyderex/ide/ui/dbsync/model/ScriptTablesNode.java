package com.cyderex.ide.ui.dbsync.model;

import com.cyderex.ide.ui.dbsync.Constants;

import org.apache.commons.lang.StringUtils;

/**
 * Tables of the project that the database type's script exports as a whole (schema and table
 * prefix), an outgoing root node of the sync model: the job store and the data services.
 */
public abstract class ScriptTablesNode extends SyncNode {

	private String schema;
	private String tablePrefix;
	private boolean incomplete;

	protected ScriptTablesNode(String id, String modelName, SyncNode parent, DBSyncModel syncModel) {
		super(id, Constants.Status.OUT, parent, syncModel);
		setModelName(modelName);
		setId(id);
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
}
