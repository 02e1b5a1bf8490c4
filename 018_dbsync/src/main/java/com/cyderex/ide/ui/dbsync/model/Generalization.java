/*
 * Represents a sub-entity to super-entity link under an Entity node. It holds the join columns
 * that map the sub table's key onto the super table, and at most one ForeignKey child. Names in
 * labels and the referenced table are resolved from sync nodes when present, and from the database
 * or model element otherwise. delete removes this node and its foreign key from the sync model's
 * node registry.
 */
package com.cyderex.ide.ui.dbsync.model;

import com.cyderex.ide.ui.dbsync.Constants;
import com.cyderex.ide.ui.dbsync.DBSyncHelper;
import com.cyderex.ide.ui.dbsync.DBSyncImages;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.graphics.Image;

public class Generalization extends SyncNode {

	private final String superEntityId;

	private List<JoinColumn> joinColumns;
	private ForeignKey foreignKey;
	
	private String fKName;
	
	
	protected Generalization(Entity entity, String superEntityId, Constants.Status status, DBSyncModel syncModel) {
		super("Generalization", status, entity, syncModel);
		if (entity == null) {
			throw new InvalidParameterException("Missing class identifier");
		}
		if (superEntityId == null) {
			throw new InvalidParameterException("Missing super class identifier");
		}
		
		this.superEntityId = superEntityId;
		// E.g. entity "E2" with super entity "E1" gives the id "E2_E1".
		setId(entity.getId() + "_" + superEntityId);
		
		setModelName("Generalization");
		joinColumns = new ArrayList<JoinColumn>();
	}
	
	@Override
	public Entity getParent() {
		return (Entity)super.getParent();
	}
	
	public String getEntityId() {
		return getParent().getId();
	}
	
	public String getSuperEntityId() {
		return superEntityId;
	}
	
	/**
	 * newColumn true means the column name is generated by the wildcard resolver rather than taken
	 * from the referenced key.
	 */
	public JoinColumn addJoinColumn(String keyAttributeId, boolean newColumn) {
		JoinColumn jc = new JoinColumn(this, keyAttributeId, newColumn);
		joinColumns.add(jc);
		return jc;
	}

	public List<JoinColumn> getJoinColumns() {
		// Callers get a read-only view; changes go only through addJoinColumn and
		// removeJoinColumns.
		return Collections.unmodifiableList(joinColumns);
	}

	public ForeignKey addForeignKey() {
		// A later call replaces the stored foreign key, and getChildren reports only the latest
		// one.
		foreignKey = new ForeignKey(this, getSyncModel());
		return foreignKey;
	}
	
	public ForeignKey getForeignKey() {
		return foreignKey;
	}
	
	@Override
	public String getLabel() {
		String subEntName = getEntityId();
		String superEntName = getSuperEntityId();
		
		// Ids beginning with '#' are looked up as sync nodes; any other id is read from the
		// database element's @name attribute.
		if(subEntName.startsWith("#")) {
			subEntName = getNodeById(subEntName).getModelName();
		} else { 
			subEntName = getSyncModel().getDatabase().getElementById(subEntName).valueOf("@name");
		}
		if(superEntName.startsWith("#")) {
			superEntName = getNodeById(superEntName).getModelName();
		} else {
			superEntName = getSyncModel().getDatabase().getElementById(superEntName).valueOf("@name");
		}
		return "GENERALIZATION: " + subEntName + "  -->  " + superEntName;
	}
	
	@Override
	public List<SyncNode> getChildren() {
		// A new list is built on every call, so editing it does not change this node.
		List<SyncNode> children = new ArrayList<SyncNode>();
		if (foreignKey != null) {
			children.add(foreignKey);
		}
		return children;
	}

	@Override
	public Image getImage() {
		return DBSyncImages.get(DBSyncImages.Key.SUB_ENTITY);
	}
	
	/**
	 * Kept apart from the name the ForeignKey node registers in the sync model.
	 */
	public void setForeignKeyName(String fKName) {
		this.fKName = fKName;
	}
	
	public String getForeignKeyName() {
		return fKName;
	}

	public void delete() {
		getSyncModel().unregisterNode(this);
		
		if (foreignKey != null) {
			// The foreign key is released from the model and the reference cleared, so getChildren
			// returns an empty list afterwards.
			getSyncModel().unregisterNode(foreignKey);
			foreignKey = null;
		}
	}

	protected void removeJoinColumns() {
		joinColumns.clear();
	}
	
	public String getReferencedQualifiedTable() {
		// Same lookup as ForeignKey: the super entity's sync node first, else the model element.
		String targetEntityId = getSuperEntityId();
		Entity targetEntity = (Entity)getSyncModel().getNodeById(targetEntityId);
		if(targetEntity != null) {
			return targetEntity.getQualifiedTable();
		} else {
			return DBSyncHelper.getQualifiedTable(getSyncModel().getWebMLElementById(targetEntityId), getSyncModel());
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The status is printed directly before "GEN", e.g. status + "GEN E2->E1[a=x, b=y]".
		sb.append(getStatus() + "GEN ");
		sb.append(getEntityId()).append("->").append(getSuperEntityId());
		sb.append('[');
		for (Iterator<JoinColumn> iterator = getJoinColumns().iterator(); iterator.hasNext();) {
			sb.append(iterator.next().toString());
			if (iterator.hasNext()) {
				sb.append(", ");
			}
		}
		sb.append(']');
		return sb.toString();
	}
	
}
