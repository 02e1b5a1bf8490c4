/*
 * Supplies table, column, key and join-column names for model elements during derivation. It
 * prefers the mapping from the inherited MappingProvider, and falls back to the DBSyncModel when
 * DBSyncHelper.isMappingValid reports no valid mapping. In that case the sync node is looked up by
 * the element's "@id" and its stored names are quoted with getQuoted. getTable first moves from
 * association roles and non-derived attributes to their parent element, so those share the owner's
 * table. When the sync model ignores schema, no current schema is reported.
 */
package com.cyderex.ide.ui.dbsync.derivation;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.derivation.MappingProvider;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.dbsync.DBSyncHelper;
import com.cyderex.ide.ui.dbsync.model.Attribute;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;
import com.cyderex.ide.ui.dbsync.model.Entity;
import com.cyderex.ide.ui.dbsync.model.JoinColumn;
import com.cyderex.ide.ui.dbsync.model.Relationship;
import com.cyderex.ide.ui.dbsync.model.RelationshipRole;
import com.cyderex.ide.ui.dbsync.model.TableBasedNode;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DBSyncMappingProvider extends MappingProvider{

	/**
	 * Sync model whose nodes, looked up by element id, give the names for elements that lack a
	 * valid mapping.
	 */
	private DBSyncModel syncModel;

	public DBSyncMappingProvider(DBSyncModel syncModel){
		// The superclass is built on the sync model's database, so syncModel must not be null.
		super(syncModel.getDatabase());
		this.syncModel = syncModel;
	}
	
	@Override
	public String getTable(IMFElement element) {		
		//for attributes and association roles use parent element mapping
		if(element instanceof IAssociationRole){
			element = element.getParentElement();
		}else if(element instanceof IAttribute && !isDerived((IAttribute)element)){
			element = element.getParentElement();
		}
				
		if(DBSyncHelper.isMappingValid(element)){
			return super.getTable(element);
		}
		// The node for the element's id is cast to TableBasedNode, so every element reaching this
		// line must have a table-based node in the sync model.
		TableBasedNode syncNode = (TableBasedNode)syncModel.getNodeById(element.valueOf("@id"));
		if(syncNode instanceof Relationship){
			// A relationship node can name a relationship entity; if that id resolves, the
			// recursive call returns the entity's table, through either its valid mapping or its
			// own sync node.
			IMFElement entityRel = element.getElementById(((Relationship)syncNode).getRelationshipEntityId());
			if(entityRel!=null){
				return getTable(entityRel);
			}
		}
		// Otherwise the sync node's own schema and table are quoted together.
		return getQuoted(syncNode.getSchema(),syncNode.getTable());
	}
		
	@Override
	public String getColumn(IAttribute attribute) {
		
		if(DBSyncHelper.isMappingValid(attribute)){
			return super.getColumn(attribute);
		}else{			
			Attribute syncAttribute = (Attribute)syncModel.getNodeById(attribute.valueOf("@id"));
				
			String column = syncAttribute.getColumn();
			// A blank column on an attribute with a derivation query gets the case-adjusted
			// placeholder "DER_ATTR". A blank column without a query goes to getQuoted unchanged.
			if(StringUtils.isBlank(column)){
				if(attribute.hasDerivationQuery()){
					column = updateCaseStyle("DER_ATTR");
				}
			}
			
			return getQuoted(column);
		}
	}

	@Override
	public String getBlobColumn(IAttribute attribute) {
		
		if(DBSyncHelper.isMappingValid(attribute)){
			return super.getBlobColumn(attribute);
		}else{	
			Attribute syncAttribute = (Attribute)syncModel.getNodeById(attribute.valueOf("@id"));
			
			String column = syncAttribute.getBlobColumn();
			// Same fallback as getColumn, but with the placeholder "DER_ATTR_BLOB" for the blob
			// column.
			if(StringUtils.isBlank(column)){
				if(attribute.hasDerivationQuery()){
					column = updateCaseStyle("DER_ATTR_BLOB");
				}				
			}
			return getQuoted(column);
		}
	}

	/**
	 * Overload for attributes. Non-derived attributes use their owning class's keys. Derived ones
	 * map each join column's attribute id to its quoted column name.
	 */
	public Map<String, String> getKeyAttributes(IAttribute attribute) {		
		if(DBSyncHelper.isMappingValid(attribute)){
			return super.getKeyAttributes((IDomainClass)attribute.getParentElement());
		}
		if(!isDerived(attribute)){
			// Calls this class's IDomainClass overload, so the owner's own mapping validity
			// decides between super and the sync model.
			return getKeyAttributes((IDomainClass)attribute.getParentElement());
		}
		Attribute syncAttribute = (Attribute)syncModel.getNodeById(attribute.valueOf("@id"));
		Map<String, String> result = new HashMap<String, String>();
		for(JoinColumn jc : syncAttribute.getJoinColumns()){
			result.put(jc.getAttributeId(),getQuoted(jc.getColumnName()));
		}
		return result;
	}

	@Override
	public Map<String, String> getKeyAttributes(IDomainClass entity) {
		if(DBSyncHelper.isMappingValid(entity)){
			return super.getKeyAttributes(entity);
		}
		Entity syncEntity = (Entity)syncModel.getNodeById(entity.valueOf("@id"));
		Map<String, String> result = new HashMap<String, String>();
		// A class with a generalization takes its keys only from the generalization's join
		// columns, and its own key attributes are ignored.
		if(syncEntity.getGeneralization()!=null){
			for(JoinColumn jc : syncEntity.getGeneralization().getJoinColumns()){
				result.put(jc.getAttributeId(), getQuoted(jc.getColumnName()));
			}
			return result;
		}
		// Without a generalization, each key attribute maps its id to its quoted column; the map
		// is empty when no attribute is a key.
		for(Attribute attr : syncEntity.getAttributes()){
			if(attr.isKey()){
				result.put(attr.getId(),getQuoted(attr.getColumn()));
			}
		}
		return result;
	}
	
	@Override
	public Map<String, String> getJoinColumns(IAssociationRole role) {
		
		if(DBSyncHelper.isMappingValid(role)){
			return super.getJoinColumns(role);
		}else{
			
			RelationshipRole syncRole = (RelationshipRole)syncModel.getNodeById(role.valueOf("@id"));
			
			Map<String, String> result = new HashMap<String, String>();
			// Join columns are keyed by attribute id, so a repeated id keeps only the last column
			// name.
			for(JoinColumn joinColumn: syncRole.getJoinColumns()){
				result.put(joinColumn.getAttributeId(),getQuoted(joinColumn.getColumnName()));
			}
			return result;
		}
	}

	@Override
	protected String getCurrentSchema(IMFElement element) {
		// A null schema here leaves names unqualified whenever the sync model is set to ignore
		// schemas.
		return syncModel.ignoreSchema() ? null : super.getCurrentSchema(element);
	}
}
