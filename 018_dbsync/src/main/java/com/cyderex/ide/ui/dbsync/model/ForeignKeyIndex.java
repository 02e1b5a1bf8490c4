/*
 * Models, for the database sync tree, the index over a relationship role's foreign key columns,
 * created with OUT status. Column names come from the role's join columns. Column types come from
 * the matching sync attribute node or, when none is registered, from the data model's column
 * metadata mapped through the dialect. The name is resolved lazily through the wildcard resolver
 * and registered with the sync model, which may refuse it.
 */
package com.cyderex.ide.ui.dbsync.model;

import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IColumn;
import com.cyderex.ide.ui.dbsync.Constants;
import com.cyderex.ide.ui.dbsync.DBSyncImages;
import com.cyderex.ide.ui.dbsync.TypeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.graphics.Image;

public class ForeignKeyIndex extends SyncNode {

	private final RelationshipRole role;

	private boolean unique;

	private String indexType;

	protected ForeignKeyIndex(RelationshipRole role, DBSyncModel syncModel) {
		super("Index", Constants.Status.OUT, role, syncModel);
		this.role = role;
		// The id is derived from the role's id, so a role with id "R1" gives "FKINDEX_R1".
		setId("FKINDEX_" + role.getId());
	}
	
	public String getQualifiedTable() {
		return role.getParent().getQualifiedTable();
	}
	
	public String getSchema() {
		// Returns null whenever the sync model is set to ignore schemas.
		return getSyncModel().ignoreSchema() ? null : role.getParent().getSchema();
	}

	public String getTable() {
		return role.getParent().getTable();
	}
	
	public List<String> getColumnNames() {
		List<String> result = new ArrayList<String>();
		for(JoinColumn joinColumn : role.getJoinColumns()) {
			result.add(joinColumn.getColumnName());
		}
		return Collections.unmodifiableList(result);
	}
	
	public List<String> getColumnTypes() {
		List<String> result = new ArrayList<String>();
		for (JoinColumn joinColumn : role.getJoinColumns()) {
			String attrId = joinColumn.getAttributeId();
			// The cast expects any node found under the attribute id to be an Attribute.
			Attribute syncAttribute = (Attribute) getSyncModel().getNodeById(attrId);
			if (syncAttribute != null) {
				result.add(syncAttribute.getColumnType());
			} else {
				IAttribute modelAttribute = (IAttribute) getSyncModel().getWebMLElementById(attrId);
				IColumn column = DataModelHelper.getColumnMetaData(modelAttribute);
				result.add(TypeInfo.get(column, getSyncModel().getDialect()).dbType);
			}
		}
		return Collections.unmodifiableList(result);
	}
	
	private String _name;

	public void setName(String name) {
		if (!ObjectUtils.equals(name, _name) ) {
			// The old name is released before the new one is registered; if registration returns
			// false, _name keeps its previous value.
			getSyncModel().unregisterDatabaseIndex(_name);
			if (getSyncModel().registerDatabaseIndex(name)) {
				_name = name;
			}
		}
	}

	public String getName() {
		// Blank covers null, empty and whitespace-only names; the resolved name goes through
		// setName so it is registered too.
		if(StringUtils.isBlank(_name)) {
			setName(getSyncModel().getWildCardResolver().getForeignKeyIndexName(this));
		}
		
		return _name;
	}
	
	

	/**
	 * Mask format is IDX_{SOURCE_ENTITY or BRIDGE_TABLE}_{TARGET_ENTITY}
	 * @return the mask, or null if the parent is not a relationship role
	 */
	protected String getForeignKeyIndexNameMask() {
		if(getParent() instanceof RelationshipRole) {
			RelationshipRole role = (RelationshipRole) getParent();
			StringBuilder sb = new StringBuilder();
			sb.append("IDX_{");
			// A bridge table with id "T" and target "E2" gives "IDX_{T}_{E2}"; otherwise the
			// source entity id fills the first slot.
			sb.append(role.getParent().isBridgeTable()? role.getParent().getId() : role.getSourceEntityId());
			sb.append("}_{");
			sb.append(role.getTargetEntityId());
			sb.append("}");
			return sb.toString();
		} else {
			return null;
		}
	}

	/**
	 * @see com.cyderex.ide.ui.dbsync.model.SyncNode#getLabel()
	 */
	@Override
	public String getLabel() {
		return "Index: " + role.getModelName();
	}

	/**
	 * @see com.cyderex.ide.ui.dbsync.model.SyncNode#getImage()
	 */
	@Override
	public Image getImage() {
		return DBSyncImages.get(DBSyncImages.Key.INDEX);
	}

	public boolean isUnique() {
		return unique;
	}

	public String getIndexType() {
		// A null or empty indexType is reported as "Other".
		return StringUtils.defaultIfEmpty(indexType, "Other");
	}
	
	@Override
	public String toString() {
		
		StringBuilder sb = new StringBuilder();
		
		// Renders as table then columns, e.g. "S.T[A, B]".
		sb.append(role.getParent().getQualifiedTable()).append("[");
		sb.append(StringUtils.join(getColumnNames(), ", "));
		sb.append("]");
		
		return sb.toString();
	}
}
