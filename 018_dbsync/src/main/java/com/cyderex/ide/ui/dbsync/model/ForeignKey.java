/*
 * Models a foreign key node in the sync tree whose parent is either a relationship role or a
 * generalization. Almost every accessor checks which of the two the parent is and delegates to it,
 * returning null (or false) for any other parent. Table and schema come from the parent's owning
 * entity, and the referenced table comes from the target entity's sync node or, if there is none,
 * from the model element. The database name lives in the sync model's registry of foreign key
 * names, so setName and getName release old names before registering new ones.
 */
package com.cyderex.ide.ui.dbsync.model;

import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.dbsync.Constants;
import com.cyderex.ide.ui.dbsync.DBSyncHelper;
import com.cyderex.ide.ui.dbsync.DBSyncImages;

import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.graphics.Image;

public class ForeignKey extends SyncNode {

	private String _name;
	private String _computedName;
	
	protected ForeignKey(SyncNode parent, DBSyncModel syncModel) {
		super("ForeignKey", Constants.Status.OUT, parent, syncModel);
		
		if (parent instanceof RelationshipRole) {
			// For a role the id joins the role's parent id and the role id, e.g. parent "R1" and
			// role "A" give "FK_R1_A". Otherwise it uses the source and target entity ids, which
			// for a generalization are the sub and super entity.
			setId("FK_" + parent.getParent().getId() + "_" + parent.getId());
		} else {
			setId("FK_" + getSourceEntityId() + "_" + getTargetEntityId());
		}
	}
	
	public String getRelationshipRoleId() {
		if (getParent() instanceof RelationshipRole) {
			return getParent().getId();
		}
		return null;
	}
	
	public boolean isBridgeTable() {
		if (getParent() instanceof RelationshipRole) {
			return ((RelationshipRole)getParent()).getParent().isBridgeTable();
		}
		return false;
	}
	
	public String getSchema() {
		// When the model ignores schemas, the schema is null for every parent, so
		// getQualifiedTable is then passed a null schema.
		if (!getSyncModel().ignoreSchema()) {
			if (getParent() instanceof RelationshipRole) {
				return ((RelationshipRole)getParent()).getParent().getSchema();
			} else if (getParent() instanceof Generalization) {
				return ((Generalization)getParent()).getParent().getSchema();
			}
		}
		return null;
	}
	
	public String getTable() {
		if (getParent() instanceof RelationshipRole) {
			return ((RelationshipRole)getParent()).getParent().getTable();
		} else if (getParent() instanceof Generalization) {
			return ((Generalization)getParent()).getParent().getTable();
		}
		return null;
	}
	
	public String getQualifiedTable() {
		return DBSyncHelper.getQualifiedName(getSchema(), getTable());
	}
	
	public String getReferencedQualifiedTable() {
		String targetEntityId = getTargetEntityId();
		// The target's sync node is preferred; when no node has that id, the qualified table is
		// derived from the model element with the same id.
		Entity targetEntity = (Entity)getSyncModel().getNodeById(targetEntityId);
		if(targetEntity != null) {
			return targetEntity.getQualifiedTable();
		} else {
			return DBSyncHelper.getQualifiedTable(getSyncModel().getWebMLElementById(targetEntityId), getSyncModel());
		}
	}
	
	public String getSourceEntityId() {
		if (getParent() instanceof RelationshipRole) {
			return ((RelationshipRole)getParent()).getSourceEntityId();
		} else if (getParent() instanceof Generalization) {
			return ((Generalization)getParent()).getEntityId();
		}
		return null;
	}
	
	public String getTargetEntityId() {
		if (getParent() instanceof RelationshipRole) {
			return ((RelationshipRole)getParent()).getTargetEntityId();
		} else if (getParent() instanceof Generalization) {
			return ((Generalization)getParent()).getSuperEntityId();
		}
		return null;
	}

	public void setName(String name) {
		// Only a changed name touches the registry: both the explicit name and the last computed
		// name are released, and the new name is stored only if the registry accepts it.
		if (!ObjectUtils.equals(name, _name)) {
			getSyncModel().unregisterDatabaseForeignKey(_name);
			getSyncModel().unregisterDatabaseForeignKey(_computedName);
			if (getSyncModel().registerDatabaseForeignKey(name)) {
				_name = name;
			}
		}
	}
	
	public String getName() {
		// A blank explicit name falls back to a wildcard-resolver name. On every call the previous
		// computed name is released and the new one registered, so the registry follows changes in
		// the mask's inputs.
		if (StringUtils.isBlank(_name)) {
			getSyncModel().unregisterDatabaseForeignKey(_computedName);
			_computedName = getSyncModel().getWildCardResolver().getForeignKeyName(this);
			getSyncModel().registerDatabaseForeignKey(_computedName);
			return _computedName; 
		}
		return _name;
	}
	
	protected String getForeignKeyNameMask() {
		if (getParent() instanceof RelationshipRole) {
			RelationshipRole role = (RelationshipRole)getParent();
			// Braces mark ids for the wildcard resolver to substitute. For a bridge table the id
			// of the role's parent replaces the source entity id, e.g. "FK_{R1}_{E2}" instead of
			// "FK_{E1}_{E2}".
			return "FK_{" + (role.getParent().isBridgeTable() ? role.getParent().getId() : role.getSourceEntityId()) + "}_{" + role.getTargetEntityId() + "}";
		} else if (getParent() instanceof Generalization) {
			Generalization gen = (Generalization)getParent();
			return "FK_{" + gen.getEntityId() + "}_{" + gen.getSuperEntityId() + "}";
		}
		return null;
	}
	
	public boolean isGeneralizationFK() {
		return getParent() instanceof Generalization;
	}
	
	/**
	 * Returns the parent's own list, which for a generalization is a read-only view.
	 */
	public List<JoinColumn> getJoinColumns() {
		if (getParent() instanceof RelationshipRole) {
			return ((RelationshipRole)getParent()).getJoinColumns();
		} else if (getParent() instanceof Generalization) {
			return ((Generalization)getParent()).getJoinColumns();
		} 
		return null;
	}

	@Override
	public String getLabel() {
		String label = "Foreign Key: ";
		if (getParent() instanceof RelationshipRole) {
			label += getParent().getModelName();
		} else if (getParent() instanceof Generalization) {
			// For a generalization the label shows the @name of the super entity from the database
			// element, or the model name of the sync node when the super entity is not yet there.
			IDomainClass targetEntity = (IDomainClass) getSyncModel().getDatabase().getElementById(getTargetEntityId());
			if (targetEntity != null) {
				label += targetEntity.valueOf("@name");
			} else {
				Entity targetNode = (Entity) getSyncModel().getNodeById(getTargetEntityId());
				// If neither a database element nor a sync node exists, the label ends after the
				// prefix.
				if (targetNode != null) {
					label += targetNode.getModelName();
				}
			}
		}
		return label;
	}

	@Override
	public Image getImage() {
		return DBSyncImages.get(DBSyncImages.Key.FKCOL);
	}

}
