/*
 * Adds a database table mapping to a sync node: schema, table, derived and view flags, an
 * editable-mapping flag and an optional SQL definition. Changing schema or table clears the
 * wildcard resolver's name cache, so names generated from the old values are rebuilt.
 */
package com.cyderex.ide.ui.dbsync.model;

import com.cyderex.ide.ui.dbsync.Constants;
import com.cyderex.ide.ui.dbsync.DBSyncHelper;

import org.apache.commons.lang.StringUtils;

public abstract class TableBasedNode extends SyncNode {
	
	private String schema;
	private String table;
	private boolean derived;
	private boolean view;
	private boolean mappingEditable = true;
	private String sqlDefinition;
	
	protected TableBasedNode(String type, Constants.Status status, SyncNode parent,
			DBSyncModel syncModel) {
		super(type, status, parent, syncModel);
	}
	
	
	public String getSchema() {
		// A stored schema reads as null whenever the model ignores schemas.
		return getSyncModel().ignoreSchema() ? null : schema;
	}

	public void setSchema(String schema) {
		getSyncModel().getWildCardResolver().tableChanged(this);
		// Empty schema strings are stored as null.
		this.schema = StringUtils.defaultIfEmpty(schema, null);
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		getSyncModel().getWildCardResolver().tableChanged(this);
		this.table = table;
	}

	public boolean isDerived() {
		return derived;
	}

	public boolean isViewBased() {
		// True when the node is derived, a view, or both.
		if(!derived && !view) {
			return false;
		}
		return true;
	}

	public void setDerived(boolean derived) {
		this.derived = derived;
	}

	public boolean isView() {
		return view;
	}

	public void setView(boolean view) {
		this.view = view;
	}

	public String getQualifiedTable() {
		// Built from getSchema, so ignoring schemas also drops the schema here.
		return DBSyncHelper.getQualifiedName(getSchema(), getTable());
	}
	
	public void setMappingEditable(boolean editable){
		this.mappingEditable = editable;
	}
	
	public boolean isMappingEditable(){
		return mappingEditable;
	}
	
	public void setSQLDefinition(String sqlDefinition) {
		this.sqlDefinition = StringUtils.defaultIfEmpty(sqlDefinition, null);
	}
	
	public String getSQLDefinition() {
		return sqlDefinition;
	}
	
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer(super.toString());
		// The schema and table suffix is added only when a table has been set directly.
		if (table != null) {
			buf.append(new StringBuilder().append("{schema:").append(getSchema())
			.append(", table:").append(getTable())
			.append(", derived:").append(derived).append("}").toString());
		}
		return buf.toString();
	}
	
}
