/*
 * Describes a database index node owned by a column attribute, by a relationship role's foreign
 * key columns, or by a table-based node itself. The constructor picks the owning table node
 * according to the owner kind. Column names and types are read from the attribute or from the
 * role's join columns. Names are kept in the sync model's index-name registry, and a blank name is
 * filled lazily from the wildcard resolver.
 */
package com.cyderex.ide.ui.dbsync.model;

import com.cyderex.ide.core.DomainModelHelper;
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

public class Index extends SyncNode {

	private final SyncNode indexOwner;
	private final TableBasedNode tableNode;
	private boolean unique;
	private String indexType;
	private String _name;
	
	
	protected Index(SyncNode indexOwner, DBSyncModel syncModel) {
		super("Index", Constants.Status.OUT, indexOwner, syncModel);
		this.indexOwner = indexOwner;
		// An attribute owner gives the id "CIDX_" plus the attribute id and uses the attribute's
		// parent as the table. A role owner gives "FKIDX_" plus the role id and uses the role's
		// parent.
		if (indexOwner instanceof Attribute) {
			setId("CIDX_" + indexOwner.getId());
			tableNode = (TableBasedNode)indexOwner.getParent();
		} else if (indexOwner instanceof RelationshipRole) {
			setId("FKIDX_" + indexOwner.getId());
			tableNode = ((RelationshipRole)indexOwner).getParent();
		} else {
			// Any other owner must itself be a TableBasedNode, otherwise the cast throws
			// ClassCastException.
			tableNode = (TableBasedNode)indexOwner;
		}
	}
	
	public String getQualifiedTable() {
		return tableNode.getQualifiedTable();
	}
	
	public String getSchema() {
		// Unlike getQualifiedTable, which asks the table node directly, this returns null when
		// schemas are ignored.
		return getSyncModel().ignoreSchema() ? null : tableNode.getSchema();
	}
	
	public String getTable() {
		return tableNode.getTable();
	}
	
	public List<String> getColumnNames() {
		List<String> result = new ArrayList<String>();
		if (indexOwner instanceof Attribute) {
			result.add(((Attribute)indexOwner).getColumn());
		} else if (indexOwner instanceof RelationshipRole) {
			for (JoinColumn joinColumn : ((RelationshipRole)indexOwner).getJoinColumns()) {
				result.add(joinColumn.getColumnName());
			}			
		}
		return Collections.unmodifiableList(result);
	}
	
	public List<String> getColumnTypes() {
		List<String> result = new ArrayList<String>();
		if (indexOwner instanceof Attribute) {
			result.add(((Attribute)indexOwner).getColumnType());
		} else if (indexOwner instanceof RelationshipRole) {
			for (JoinColumn joinColumn : ((RelationshipRole)indexOwner).getJoinColumns()) {
				String attrId = joinColumn.getAttributeId();
				// Each type comes from the key attribute's sync node when one exists. Otherwise it
				// comes from the model attribute's column metadata, mapped through the model's
				// dialect to a database type.
				Attribute syncAttribute = (Attribute)getSyncModel().getNodeById(attrId);
				
				if(syncAttribute != null) {
					result.add(syncAttribute.getColumnType());
				} else {
					IAttribute modelAttribute = (IAttribute)getSyncModel().getWebMLElementById(attrId);
					IColumn column = DomainModelHelper.getColumnMetaData(modelAttribute);
					result.add(TypeInfo.get(column, getSyncModel().getDialect()).dbType);
				}
			}			
		}
		return Collections.unmodifiableList(result);
	}
	
	public void setName(String name) {
		// If the registry refuses the new name, a non-null old name is registered again, so a
		// rejected rename leaves both the field and the registry as they were.
		if (!ObjectUtils.equals(name, _name)) {
			getSyncModel().unregisterDatabaseIndex(_name);
			if (getSyncModel().registerDatabaseIndex(name)) {
				_name = name;
			} else if (_name != null) {
				getSyncModel().registerDatabaseIndex(_name);
			}
		}
	}
	
	public String getName() {
		if (StringUtils.isBlank(_name)) {
			// The resolver's name goes through setName, so if the registry rejects it, _name keeps
			// its blank value and that is returned.
			setName(getSyncModel().getWildCardResolver().getIndexName(this));
		}
		return _name; 
	}
	
	protected String getNameMask() {
		if (indexOwner instanceof Attribute) {
			// E.g. table id "T" and attribute "a" give "IDX_{T}_{a}". The role branch builds the
			// same shape as the foreign key mask, with an IDX_ prefix.
			return "IDX_{" + tableNode.getId() + "}_{" + indexOwner.getId() + "}";
		} else if (indexOwner instanceof RelationshipRole) {
			RelationshipRole role = (RelationshipRole)getParent();
			return "IDX_{" + (role.getParent().isBridgeTable() ? role.getParent().getId() : role.getSourceEntityId()) + "}_{" + role.getTargetEntityId() + "}";
		}
		return null;
	}
	
	@Override
	public String getLabel() {
		return "Index: " + indexOwner.getModelName();
	}

	@Override
	public Image getImage() {
		return DBSyncImages.get(DBSyncImages.Key.INDEX);
	}
	
	public boolean isUnique() {
		return unique;
	}
	
	public String getIndexType() {
		// An unset or empty type reports "Other".
		return StringUtils.defaultIfEmpty(indexType, "Other");
	}
		
	@Override
	public String toString() {
		// E.g. "S.T[A, B]" for two columns, where the table part is whatever the table node
		// qualifies.
		return tableNode.getQualifiedTable() + "[" + StringUtils.join(getColumnNames(), ", ") + "]";
	}
	
}
