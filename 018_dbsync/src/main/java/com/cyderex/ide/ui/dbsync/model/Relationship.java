/*
 * Models one relationship between a source and a target entity as a table-based sync node, with
 * two roles built alongside it that share its status. When a primary role is set and the
 * relationship is not a bridge table, that role's source entity is the entity whose table holds
 * the relationship. In that case, schema, table and database name fall back to that entity's
 * values when none are set here. The roles' foreign keys and indexes form the node's children, and
 * delete takes the roles and the node out of the sync model.
 */
package com.cyderex.ide.ui.dbsync.model;

import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.dbsync.Constants;
import com.cyderex.ide.ui.dbsync.DBSyncHelper;
import com.cyderex.ide.ui.dbsync.DBSyncImages;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.graphics.Image;

public class Relationship extends TableBasedNode {

	private final String sourceEntityId;
	private final String targetEntityId;

	private String sourceTable;
	private String targetTable;
	private boolean bridgeTable;

	private RelationshipRole role1;
	private RelationshipRole role2;
	/**
	 * Null until setPrimaryRole is called; while null, getRelationshipEntityId returns null.
	 */
	private RelationshipRole primaryRole;

	protected Relationship(String sourceEntityId,
			String targetEntityId, Constants.Status status, SyncNode parent,
			DBSyncModel syncModel) {
		super("Relationship", status, parent, syncModel);
		this.sourceEntityId = sourceEntityId;
		this.targetEntityId = targetEntityId;
		this.role1 = new RelationshipRole("Role1", getStatus(), this, getSyncModel());
		this.role2 = new RelationshipRole("Role2", getStatus(), this, getSyncModel());
	}

	public String getSourceEntityId() {
		return sourceEntityId;
	}
	
	public String getTargetEntityId() {
		return targetEntityId;
	}
	
	/**
	 * Returns the primary role's source entity, which for role1 is this relationship's target.
	 * Example: source A and target B give B when role1 is primary and A when role2 is. Bridge
	 * tables and an unset primary role give null.
	 */
	public String getRelationshipEntityId() {
		if (!isBridgeTable() && primaryRole != null) {
			return primaryRole.getSourceEntityId();
		}
		return null;
	}
	
	public boolean isBridgeTable(){
		return bridgeTable;
	}

	public void setBridgeTable(boolean bridgeTable) {
		this.bridgeTable = bridgeTable;
	}
	
	public String getSourceTable() {
		return sourceTable;
	}
	
	public void setSourceTable(String sourceTable) {
		this.sourceTable = sourceTable;
	}
	
	public String getTargetTable() {
		return targetTable;
	}
	
	public void setTargetTable(String targetTable) {
		this.targetTable = targetTable;
	}
	
	public RelationshipRole getRole1() {
		return role1;
	}

	public RelationshipRole getRole2() {
		return role2;
	}
	
	public void setPrimaryRole(RelationshipRole role) {
		// Compared by identity, so only the two role objects built in the constructor pass; null
		// is rejected as well, since both roles are always set.
		if (role != role1 && role != role2) {
			throw new InvalidParameterException("The primary role should be one of: role1 or role2");
		}
		this.primaryRole = role;
	}
	public RelationshipRole getPrimaryRole() {
		return primaryRole;
	}
	@Override
	public String getSchema() {
		// When the model ignores schemas the result is null whatever is stored. Otherwise a blank
		// own schema is replaced, for non-bridge, non-derived relationships, by the holding
		// entity's schema: first from the registered Entity node, else from the domain model
		// element with that id.
		if(!getSyncModel().ignoreSchema()) {
			String schema = super.getSchema();
			if(StringUtils.isBlank(schema) && !isBridgeTable() && !isDerived()) {
				String entityId = getRelationshipEntityId();
				Entity entity = (Entity) getSyncModel().getNodeById(entityId);
				if(entity != null) {
					return entity.getSchema();
				}
				return DomainModelHelper.getCurrentSchema(getSyncModel().getWebMLElementById(entityId));
			}
			return schema;
		}
		return null;
	}
	
	@Override
	public String getTable() {
		String table = super.getTable();
		// Same fallback as getSchema: an explicit table wins, and derived or bridge relationships
		// keep their own value even when blank.
		if(StringUtils.isBlank(table) && !isBridgeTable() && !isDerived()) {
			String entityId = getRelationshipEntityId();
			Entity entity = (Entity) getSyncModel().getNodeById(entityId);
			if(entity != null) {
				return entity.getTable();
			}
			return DomainModelHelper.getCurrentTable(getSyncModel().getWebMLElementById(entityId));
		}
		return table;
	}
	
	@Override
	public String getDatabaseName() {
		// Only non-bridge, non-derived relationships with status OUT report the holding entity's
		// qualified table; if neither the sync node nor the model element is found, the
		// relationship's own qualified table is used.
		if (!isBridgeTable() && !isDerived() && Constants.Status.OUT == getStatus()) {
			Entity syncRelEntity = (Entity) getNodeById(getRelationshipEntityId());
			if(syncRelEntity != null) {
				return syncRelEntity.getQualifiedTable();
			}
			IDomainClass modelRelEntity = (IDomainClass) getSyncModel().getDatabase().getElementById(getRelationshipEntityId());
			if(modelRelEntity != null) {
				return DBSyncHelper.getQualifiedTable(modelRelEntity, getSyncModel());	
			}
		}
		return getQualifiedTable();
	}
	
	@Override
	public Image getImage() {
		if(isDerived()) {
			return DBSyncImages.get(DBSyncImages.Key.DER_REL);
		}
		return DBSyncImages.get(DBSyncImages.Key.REL);
	}
	
	@Override
	public Image getDatabaseImage() {
		if(isDerived()) {
			return DBSyncImages.get(DBSyncImages.Key.VIEW);
		}
		return DBSyncImages.get(DBSyncImages.Key.RELTABLE);
	}
	
	public List<ForeignKey> getRelationshipForeignKeys() {
		List<ForeignKey> fks = new ArrayList<ForeignKey>();
		if (getRole1().getForeignKey() != null) {
			fks.add(getRole1().getForeignKey());
		}
		if (getRole2().getForeignKey() != null) {
			fks.add(getRole2().getForeignKey());
		}
		return fks;
	}

	@Override
	public List<SyncNode> getChildren() {
		// Both foreign keys come first, then both indexes; getDescendant walks this list.
		List<SyncNode> children = new ArrayList<SyncNode>();
		if (getRole1().getForeignKey() != null) {
			children.add(getRole1().getForeignKey());
		}
		if (getRole2().getForeignKey() != null) {
			children.add(getRole2().getForeignKey());
		}
		if (getRole1().getForeignKeyIndex() != null) {
			children.add(getRole1().getForeignKeyIndex());
		}
		if (getRole2().getForeignKeyIndex() != null) {
			children.add(getRole2().getForeignKeyIndex());
		}
		return children;
	}

	public void delete() {
		// Roles are SyncNodes that register themselves when given an id, so they are unregistered
		// together with the relationship before it is removed.
		getSyncModel().unregisterNode(role1);
		getSyncModel().unregisterNode(role2);
		getSyncModel().unregisterNode(this);
		getSyncModel().removeNode(this);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append("[sourceTable:" + sourceTable + "]");
		sb.append("[targetTable:" + targetTable + "]");
		sb.append("[bridgeTable:" + bridgeTable + "]");
		return sb.toString();
	}
	

}
