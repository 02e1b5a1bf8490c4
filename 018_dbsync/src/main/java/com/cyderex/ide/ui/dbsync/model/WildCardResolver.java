/*
 * Computes database names for join columns, foreign keys and indexes from name masks whose {id}
 * placeholders become the table or column name of the sync node, or else the model element, with
 * that id. Results share one cache keyed by a per-object prefix plus the mask, and any table or
 * column change clears it entirely. New join column names and foreign key and index names are then
 * adjusted against names already in use. Public name methods are synchronized around the shared
 * cache; fast mode skips resolution and returns hash-based names.
 */
package com.cyderex.ide.ui.dbsync.model;

import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.dbsync.DBSyncHelper;
import com.cyderex.ide.ui.dbsync.collections.IgnoreCaseSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

class WildCardResolver {
	
	private DBSyncModel syncModel;
	private IDatabase db;
	private IDBType dbType;
	
	/**
	 * Group 1 is the id inside braces, made of word characters or '#'; e.g. "FK_{e1}_{e2}" yields
	 * ids e1 and e2.
	 */
	private final static Pattern WILD_CARD_PATTERN = Pattern.compile("\\{([\\w\\d#]+)\\}");
	private static final Comparator<JoinColumn> JOIN_COLUMN_COMPARATOR = new Comparator<JoinColumn>() {
		@Override
		public int compare(JoinColumn o1, JoinColumn o2) {
			return o1.getCompareKey().compareTo(o2.getCompareKey());
		}
	};

	private Map<String, String> nameCache = new HashMap<String, String>();

	private boolean useFastNamesComputation;
	
	protected WildCardResolver(DBSyncModel syncModel) {
		this.syncModel = syncModel;
		this.db = syncModel.getDatabase();
		this.dbType = syncModel.getDatabaseType();
	}

	public void setUseFastNamesComputation(boolean flag) {
		useFastNamesComputation = flag;
	}
	
	public synchronized void columnChanged(JoinColumn joinColumn) {
		nameCache.clear();
	}

	public synchronized void tableChanged(TableBasedNode tableHolder) {
		nameCache.clear();
	}

	public synchronized void columnChanged(Attribute attribute) {
		nameCache.clear();
	}
	
	public synchronized String getJoinColumnName(JoinColumn joinColumn) {
		if(joinColumn == null) return "";
		
		// The cache key uses this join column's hash code, so each join column caches its own
		// resolved mask; null gives "".
		String refName = resolveWildCards("JC" + joinColumn.hashCode(), joinColumn.getColumnNameMask());
		return joinColumn.isNewColumn() ? getNewColumnName(refName, joinColumn) : refName;
	}
	
	public synchronized String getForeignKeyName(ForeignKey foreignKey) {
		if (useFastNamesComputation) {
			// Fast names are not checked against existing database names.
			return "FK_" + foreignKey.hashCode();
		}
		return (foreignKey == null) ? "" : 
									getFinalForeignKeyName(
										resolveWildCards("FK" + foreignKey.hashCode(), 
												foreignKey.getForeignKeyNameMask()), 
										foreignKey);
	}
	
	public synchronized String getIndexName(Index index) {
		if (useFastNamesComputation) {
			return "IDX_" + index.hashCode();
		}
		if(index != null) {
			// Keyed by the index's qualified table, so indexes on one table with the same mask
			// share one cached resolution.
			return getFinalIndexName(
					resolveWildCards(index.getQualifiedTable(), 
							index.getNameMask()), 
					index);
		}
		return "";
	}
	
	/*
	 * Replaces each {id} wildcard in the mask with the table or column name of the referenced element.
	 */
	private String resolveWildCards(String nodeId, String refName) {
		String key = nodeId + "." + refName;
		if(nameCache.containsKey(key)) {
			return nameCache.get(key);
		}
		
		// A null mask, or one with no brace at all, is returned unchanged and not cached.
		if(refName == null || (refName.indexOf("{") == -1 && refName.indexOf("}") == -1)) {
			return refName;
		}
		
		StringBuffer buf = new StringBuffer();
		Stack<String> stack = new Stack<String>(); 
		
		Matcher m = WILD_CARD_PATTERN.matcher(refName);
		while (m.find()) {
			String id = m.group(1);
			String replacement = _resolve(id);
			stack.push(id);
			// quoteReplacement keeps $ and \ in names literal; an id that resolves to null or
			// empty stays in place without braces, e.g. "IX_{x9}" becomes "IX_x9".
			m.appendReplacement(buf, Matcher.quoteReplacement(StringUtils.defaultIfEmpty(replacement, id)));
		}
		m.appendTail(buf);
		// Trimmed before caching, so spaces around the mask do not reach the name.
		String resolvedName = buf.toString().trim();

		nameCache.put(key, resolvedName);
		return resolvedName;
	}

	private String _resolve(String id) {
		SyncNode node = syncModel.getNodeById(id);
		if(node != null) {
			return getRefName(node);
		}
		return getRefName(syncModel.getWebMLElementById(id));
	}
	
	private String getRefName(SyncNode syncNode) {
		if(syncNode instanceof Entity) {
			// Entity and relationship tables pass through DBSyncHelper.removePrefix with the
			// database's tableExportPrefix value; other node kinds give null.
			return DBSyncHelper.removePrefix(((Entity) syncNode).getTable(), db.valueOf("@tableExportPrefix"));	
		} else if(syncNode instanceof Attribute) {
			return ((Attribute) syncNode).getColumn();
		} else if(syncNode instanceof Relationship) {
			return DBSyncHelper.removePrefix(((Relationship) syncNode).getTable(), db.valueOf("@tableExportPrefix"));
		}
		return null;
	}
	
	private String getRefName(IMFElement element) {
		if(element instanceof IDomainClass) {
			// Same mapping for model elements, read from their db:table or db:column values.
			return DBSyncHelper.removePrefix(element.valueOf("@db:table"), db.valueOf("@tableExportPrefix"));
		} else if(element instanceof IAttribute) {
			return element.valueOf("@db:column");
		} else if(element instanceof IAssociation) {
			return DBSyncHelper.removePrefix(((IAssociation) element).valueOf("@db:table"), db.valueOf("@tableExportPrefix"));
		}
		return null;
	}
	
	private String getNewColumnName(String name, JoinColumn joinColumn) {
		SyncNode parent = joinColumn.getParent();
		// A join column whose parent is not a table holder, such as a role, sits one level lower,
		// so the parent's parent is used.
		if(!(parent instanceof TableBasedNode)) {
			parent = parent.getParent();
		}
		TableBasedNode tableHolder = (TableBasedNode) parent;
		String key = "JC" + joinColumn.hashCode()  + "." + name;
		if(nameCache.containsKey(key)) {
			return nameCache.get(key);
		}
		
		// Collects names already taken in the holder's table, ignoring case: its own attribute
		// columns, join columns of relationships stored in the same entity table, and the
		// generalization's join columns.
		Set<String> colums = new IgnoreCaseSet();
		colums.addAll(getColumns(tableHolder));
		Set<JoinColumn> joinColumnSet = new LinkedHashSet<JoinColumn>();
		if(tableHolder instanceof Entity) {
			for(Relationship rel : syncModel.getRelationships()) {
				if(tableHolder.getId().equals(rel.getRelationshipEntityId())) {
					joinColumnSet.addAll(rel.getPrimaryRole().getJoinColumns());
				}
			}
			if(((Entity) tableHolder).getGeneralization() != null) {
				joinColumnSet.addAll(((Entity) tableHolder).getGeneralization().getJoinColumns());
			}
		} else if(tableHolder instanceof Relationship){
			if(!((Relationship) tableHolder).isBridgeTable()) {
				String entityId = ((Relationship) tableHolder).getRelationshipEntityId();
				for(Relationship rel : syncModel.getRelationships()) {
					if(entityId.equals(rel.getRelationshipEntityId())) {
						joinColumnSet.addAll(rel.getPrimaryRole().getJoinColumns());
					}
				}
				Entity entity = (Entity) syncModel.getNodeById(entityId);
				if(entity != null) {
					colums.addAll(getColumns(entity));
					if(entity.getGeneralization() != null) {
						joinColumnSet.addAll(entity.getGeneralization().getJoinColumns());	
					}
				}
			} else {
				// A bridge table only holds the join columns of its two roles.
				joinColumnSet.addAll(((Relationship) tableHolder).getRole1().getJoinColumns());
				joinColumnSet.addAll(((Relationship) tableHolder).getRole2().getJoinColumns());
			}
		}
		List<JoinColumn> joinColumns = new ArrayList<JoinColumn>(joinColumnSet);
		Collections.sort(joinColumns, JOIN_COLUMN_COMPARATOR);
		
		// After sorting by compare key, only join columns ordered before this one count, so
		// earlier columns keep their names and later ones adjust around them.
		joinColumns = joinColumns.subList(0, joinColumns.indexOf(joinColumn));
		
		for(JoinColumn jc : joinColumns) {
			colums.add(jc.getColumnName());
		}
				
		// System columns and the columns the model lists for that qualified table are avoided too.
		colums.addAll(syncModel.getSystemColumns());
		colums.addAll(syncModel.getTableColumns(tableHolder.getQualifiedTable()));
		
		// Made unique among the collected names within the database type's maximum name length and
		// the model's case style.
		String newName = DBSyncHelper.getValidDBElementName(name, colums, syncModel.isUpperCaseStyle(), dbType.getNameMaxLength());
		nameCache.put(key, newName);
		return newName;
	}

	/**
	 * Attribute columns of an entity, the single column of an attribute, or an empty set for
	 * anything else.
	 */
	private Set<String> getColumns(SyncNode node) {
		Set<String> columns = new HashSet<String>();
		if(node instanceof Entity) {
			for(Attribute attribute : ((Entity) node).getAttributes()) {
				columns.add(attribute.getColumn());
			}
		} else if(node instanceof Attribute) {
			columns.add(((Attribute) node).getColumn());
		}
		return columns;
	}

	private String getFinalForeignKeyName(String name, ForeignKey foreignKey) {
		// Foreign key and index names must differ, ignoring case, from every name in
		// getDatabaseNames, within the constraint name length limit.
		Set<String> names = new IgnoreCaseSet();
		names.addAll(syncModel.getDatabaseNames());
		String validName = DBSyncHelper.getValidDBElementName(name, names, syncModel.isUpperCaseStyle(), syncModel.getDatabaseType().getConstraintNameMaxLength());
		return validName;
	}
	
	private String getFinalIndexName(String name, Index index) {
		Set<String> names = new IgnoreCaseSet();
		names.addAll(syncModel.getDatabaseNames());
		name = DBSyncHelper.getValidDBElementName(name, names, syncModel.isUpperCaseStyle(), syncModel.getDatabaseType().getConstraintNameMaxLength());
		return name;
	}

}
