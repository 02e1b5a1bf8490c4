/*
 * Holds one column of a relationship role or generalization join: the key attribute it refers to,
 * an optional explicit column name, and whether the name is generated. getAttributeId follows
 * generalization join columns, so a key inherited from a super entity resolves to the attribute it
 * is joined to. getColumnName falls back from the explicit name to a resolver-generated name, and
 * then to the referenced column. Compare keys combine the parent's parent id, the parent id and
 * the resolved attribute id.
 */
package com.cyderex.ide.ui.dbsync.model;

import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IJoinColumn;
import com.cyderex.ide.ui.dbsync.DBSyncHelper;

import java.security.InvalidParameterException;

import org.apache.commons.lang.StringUtils;

public final class JoinColumn {
	
	private final String keyAttributeId;
	private final boolean newColumn;
	private String columnName;
	private final SyncNode parent;
	private final String key;

	protected JoinColumn(SyncNode parent, String keyAttributeId, boolean newColumn) {
		if (StringUtils.isBlank(keyAttributeId)) {
			throw new InvalidParameterException("Invalid key attribute '" + keyAttributeId + "'");
		}
		
		this.keyAttributeId = keyAttributeId;
		this.parent = parent;
		this.newColumn = newColumn;
		// Fixed at construction, e.g. "E1_G_" for a parent "G" under "E1". The parent must itself
		// have a parent.
		key = parent.getParent().getId() + "_" + parent.getId() + "_";
	}
	
	/**
	 * Returns true if column name should be auto generated
	 */
	public boolean isNewColumn() {
		return newColumn;
	}
	
	public String getCompareKey() {
		// The attribute id is resolved on every call, so the key follows generalization changes.
		return key + getAttributeId();
	}
	
	public String getAttributeId() {
		Attribute keyAttribute = (Attribute)getParent().getSyncModel().getNodeById(keyAttributeId);
		// A sync attribute that carries a generalization join column delegates to that column,
		// which can recurse further up.
		if (keyAttribute != null && keyAttribute.getGeneralizationJoinColumn() != null) {
			return keyAttribute.getGeneralizationJoinColumn().getAttributeId();
		}
		
		IAttribute attr = (IAttribute) getParent().getSyncModel().getWebMLElementById(keyAttributeId);
		// Without a model element, or when its class has no super class, the id is returned
		// unchanged.
		if (attr == null) {
			return keyAttributeId;
		}
		IDomainClass dClass = attr.getParentDomainClass();
		if (dClass.getSuperDomainClass() == null) {
			return keyAttributeId;
		}
		
		String columnName = attr.valueOf("@db:column");
		// Finds the class's generalization join column whose name equals this attribute's db
		// column, and returns the attribute that column names.
		IJoinColumn joinColumn = (IJoinColumn) dClass.selectSingleElement2("Generalization/db:JoinColumn[@name=$p0]", 
				new Object[] { columnName });
		
		if (joinColumn != null) {
			return joinColumn.valueOf("@attribute");
		}
		
		// Falls back to the sync entity's generalization join columns, matched by column name.
		Entity syncEntity = (Entity) getParent().getSyncModel().getNodeById(dClass.valueOf("@id"));
		if (syncEntity != null && syncEntity.getGeneralization() != null) {
			for (JoinColumn jc : syncEntity.getGeneralization().getJoinColumns()) {
				if (columnName.equals(jc.getColumnName())) {
					return jc.getAttributeId();
				}
			}
		}
		
		return keyAttributeId;
	}
	
	public String getTargetEntityId() {
		if (getParent() instanceof RelationshipRole) {
			return ((RelationshipRole)getParent()).getTargetEntityId();
		} else if (getParent() instanceof Generalization) {
			return ((Generalization)getParent()).getSuperEntityId();
		} else if (getParent() instanceof Attribute) {
			// For an attribute parent, the target is the entity that owns that attribute.
			return getParent().getParent().getId();
		}
		return null;
	}
	
	/**
	 * Returns column name. It can be auto generated if newColumn flag is true
	 */
	public String getColumnName() {
		// Precedence runs from an explicit name, to a generated name when newColumn is set, to the
		// referenced column.
		if (!StringUtils.isBlank(columnName)) {
			return columnName;
		}
		
		if (newColumn) {
			return parent.getSyncModel().getWildCardResolver().getJoinColumnName(this);
		}
		
		if (StringUtils.isBlank(columnName)) {
			return getReferencedColumnName();
		}
		
		return columnName;
	}
	
	public void setColumnName(String refName) {
		// The resolver is notified before the field changes.
		parent.getSyncModel().getWildCardResolver().columnChanged(this);
		columnName = StringUtils.defaultString(refName, null);
	}

	public boolean isKey() {
		return getParent() instanceof Generalization;
	}

	public SyncNode getParent() {
		return parent;
	}

	protected String getColumnNameMask() {
		if (newColumn) {
			String targetEntityId = getTargetEntityId(); 
			String attrId = getAttributeId();
			// E.g. target "E1" and attribute "a" give "{E1}_{a}"; with no target, only "{a}".
			if (targetEntityId == null) {
				return "{" + attrId + "}";
			} else {
				return "{" + targetEntityId + "}_{" + attrId + "}";
			}
		}
		return null;
	}
	
	public String getReferencedQualifiedTableName() {
		DBSyncModel syncModel = getParent().getSyncModel();
		String targetEntityId = getTargetEntityId();
		
		Entity syncEntity = (Entity) syncModel.getNodeById(targetEntityId);
		if (syncEntity != null) {
			return syncEntity.getQualifiedTable();
		} else {
			return DBSyncHelper.getQualifiedTable(syncModel.getWebMLElementById(targetEntityId), syncModel);
		}
	}
	
	public String getReferencedColumnName() {
		DBSyncModel syncModel = getParent().getSyncModel();
		String targetEntityId = getTargetEntityId();
		
		Entity syncEntity = (Entity) syncModel.getNodeById(targetEntityId);
		if (syncEntity != null) {
			// When the target has a generalization, the referenced column is that generalization's
			// join column for the same resolved attribute. With no match, it falls through to the
			// attribute's own column.
			if (syncEntity.getGeneralization() != null) {
				Generalization syncGen = syncEntity.getGeneralization();
				if (syncGen != null) {
					for (JoinColumn joinColumn : syncGen.getJoinColumns()) {
						if (getAttributeId().equals(joinColumn.getAttributeId())) {
							return joinColumn.getColumnName();
						}
					}
				}
			}
		} else {
			// Without a sync node the model entity is read, and for a subclass the join column is
			// taken from DBSyncHelper.
			IDomainClass modelEntity = (IDomainClass) syncModel.getWebMLElementById(targetEntityId);
			if (modelEntity.getSuperDomainClass() != null) {
				return DBSyncHelper.getJoinColumn(modelEntity, getAttributeId());
			}
		}
		
		// Last step: the attribute's sync column, else its model element's @db:column.
		Attribute syncAttribute = (Attribute) syncModel.getNodeById(getAttributeId());
		if (syncAttribute != null) {
			return syncAttribute.getColumn();
		}
		return syncModel.getWebMLElementById(getAttributeId()).valueOf("@db:column");
	}
	
	@Override
	public String toString() {
		// Generated columns print their mask and others the resolved name, e.g. "a={E1}_{a}".
		return getAttributeId() + "=" + (newColumn ? getColumnNameMask() : getColumnName());
	}
	
}
