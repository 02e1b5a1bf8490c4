/*
 * Turns a database-sync model into an ordered list of SQL statements, each pairing forward DDL
 * with the statements that undo it. generateSQL sorts the model's entities, attributes,
 * relationships, foreign keys and indexes into work lists by operation and status. It then emits
 * them in a fixed order: new tables, added columns, relationships, generalization foreign keys,
 * foreign keys of synchronized associations, views for derived elements in dependency order,
 * foreign key indexes, sequences, and last the job store and data services scripts. Identifiers in
 * the generated SQL are quoted through getQuotedName with the model's Hibernate dialect. Nodes in
 * error become statements of SQL comment lines, or stop the run when failOnError is set; the
 * setters must be called before generateSQL, whose result is read through getSQLStatements and
 * errorOccurred.
 */
package com.cyderex.ide.ui.dbsync;

import com.cyderex.commons.db.DBConstants;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.DomainModelHelper.IDGenerator;
import com.cyderex.ide.derivation.DerivationException;
import com.cyderex.ide.derivation.DerivationPlugin;
import com.cyderex.ide.derivation.DerivationQuery;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole1;
import com.cyderex.ide.model.IAssociationRole2;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IColumn;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.ITable;
import com.cyderex.ide.ui.dbsync.Constants.Operation;
import com.cyderex.ide.ui.dbsync.Constants.Status;
import com.cyderex.ide.ui.dbsync.derivation.DBSyncMappingProvider;
import com.cyderex.ide.ui.dbsync.model.Attribute;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;
import com.cyderex.ide.ui.dbsync.model.DataServices;
import com.cyderex.ide.ui.dbsync.model.Entity;
import com.cyderex.ide.ui.dbsync.model.ForeignKey;
import com.cyderex.ide.ui.dbsync.model.Generalization;
import com.cyderex.ide.ui.dbsync.model.Index;
import com.cyderex.ide.ui.dbsync.model.JobStore;
import com.cyderex.ide.ui.dbsync.model.JoinColumn;
import com.cyderex.ide.ui.dbsync.model.Relationship;
import com.cyderex.ide.ui.dbsync.model.SyncNode;
import com.cyderex.ide.ui.dbsync.model.TableBasedNode;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.H2Dialect;
import org.osgi.framework.Bundle;

/**
 * The SQLGenerator generate the DDL necessary to synchronize the mf model and
 * the sync model.
 */
public class SQLGenerator {
	/**
	 * Source of entities, relationships, dialect, database type and lookups by id; every generator
	 * method reads it.
	 */
	private DBSyncModel syncModel;

	/**
	 * Model-side database, used to resolve ids of elements that have no node in the sync model and
	 * to read database metadata.
	 */
	private IDatabase db;

	/**
	 * Database type; its name is checked for "Sybase" to add explicit null clauses, and it names
	 * the Quartz and data services script files.
	 */
	private IDBType dbType;
	
	/**
	 * Hibernate dialect taken from the sync model; supplies identifier quotes and the identity,
	 * foreign key, sequence and add column syntax.
	 */
	private Dialect sqlDialect;

	/**
	 * Output of the last generateSQL run; null until the first run and replaced by a new list on
	 * each run.
	 */
	private List<SQLStatement> sqlStatements;
	
	/**
	 * Upper-cased foreign key names found in the database, collected by the constructor.
	 */
	private Set<String> dbNames = new HashSet<String>();

	/**
	 * Relationships grouped by the id of the entity whose table holds their join columns;
	 * getAddTableStatement reads it when relationship columns are collapsed into the create table.
	 */
	private MultiValueMap relByEntityRelId = new MultiValueMap();
	
	/**
	 * When true, relationship join columns are written inline in the owning entity's create table,
	 * and getAddRelationshipStatement emits only the foreign key and index.
	 */
	private boolean collapseRelationshipStatements;
	
	/**
	 * When true, the first node with an error stops generation with a DBSyncException instead of
	 * producing a comment-only statement.
	 */
	private boolean failOnError;
	
	/**
	 * When true, foreign keys and indexes get generated names FK1, FK2, ... and IDX1, IDX2, ...
	 * instead of their model names.
	 */
	private boolean useFixedNames = false;
	
	/**
	 * Next number for a fixed foreign key name; incremented on each use and never reset, so
	 * numbering continues across generateSQL runs on the same instance.
	 */
	private int fkProgessive = 1;
	
	/**
	 * Next number for a fixed index name; follows the same rules as fkProgessive.
	 */
	private int indexProgressive = 1;
	
	/**
	 * Orders nodes by the natural order of their id strings, so the statement sequence does not
	 * depend on the model's iteration order; it also fixes the tie order in sortDerivedElements.
	 */
	private static final Comparator<SyncNode> ID_COMPARATOR = new Comparator<SyncNode>() {
	    @Override
		public int compare(SyncNode o1, SyncNode o2) {
	        return o1.getId().compareTo(o2.getId());
	    }
	};


	/**
	 * Create a new SQLGenerator
	 * 
	 * @param syncModel the sync model
	 */
	public SQLGenerator(DBSyncModel syncModel) {
		// Model state is cached once here; relationships added to the sync model after
		// construction are not in relByEntityRelId.
		this.syncModel = syncModel;
		this.db = syncModel.getDatabase();
		this.dbNames = new HashSet<String>();
		// Upper-cased so the set holds one entry per name regardless of case: "Fk_a" and "FK_A"
		// both store "FK_A".
		for (String fkName : DBSyncHelper.getAllFKNames(this.db)) {
			dbNames.add(fkName.toUpperCase());
		}
		this.dbType = syncModel.getDatabaseType();
		this.sqlDialect = syncModel.getDialect();
		// Only relationships with a non-blank relationship entity id are indexed; the
		// MultiValueMap keeps every relationship under a shared entity id, not just the last one.
		for (Relationship rel: syncModel.getAllRelationships()) {
			if (!StringUtils.isBlank(rel.getRelationshipEntityId())) {
				relByEntityRelId.put(rel.getRelationshipEntityId(), rel);
			}
		}
	}
	
	/**
	 * Read by each generation step, so it must be set before generateSQL is called.
	 */
	public void setFailOnError(boolean failOnError) {
		this.failOnError = failOnError;
	}
	
	public void setUseFixedNames(boolean useFixedNames) {
		this.useFixedNames = useFixedNames;		
	}
	
	public void setCollapseRelationshipStatements(boolean collapseRelationshipStatements) {
		this.collapseRelationshipStatements = collapseRelationshipStatements;
	}
	

	/**
	 * Generate the SQL statements for the export operation
	 * 
	 * @param monitor the progress monitor
	 * @throws DBSyncException if an error occurs
	 */
	public void generateSQL(IProgressMonitor monitor) throws DBSyncException {
		// Called before anything else reads the model; getAddView further down is where derivation
		// join columns are added to derived nodes.
		syncModel.removeDerivationJoinColumn();
		
		// A fresh list per run, so statements from an earlier run are dropped.
		this.sqlStatements = new ArrayList<SQLStatement>();
		Set<String> exportedEntities = new HashSet<String>();
		List<Attribute> sequenceAttributes = new ArrayList<Attribute>();
		List<Entity> outEntities = new ArrayList<Entity>();
		List<Entity> synchEntities = new ArrayList<Entity>();
		List<Relationship> outRelationships = new ArrayList<Relationship>();
		List<Relationship> synchRelationships = new ArrayList<Relationship>();
		List<ForeignKey> genFks = new ArrayList<ForeignKey>();
		List<Index> fkIndexes = new ArrayList<Index>();
		List<SyncNode> derivedElements = new ArrayList<SyncNode>();
		// Entity classification is exclusive and checked in order: an exported view-based entity
		// is a derived element even when its status is OUT; an exported OUT entity gets a create
		// table; any other INOUT entity not being removed only gets its exported columns added.
		for (Entity entity : syncModel.getAllEntities()) {
			if (entity.isViewBased() && Operation.EXPORT == entity.getOperation()) {
				derivedElements.add(entity);
			} else if (Operation.EXPORT == entity.getOperation() && Status.OUT == entity.getStatus()) {
				outEntities.add(entity);
			} else if (Operation.REMOVE != entity.getOperation() && Status.INOUT == entity.getStatus()) {
				synchEntities.add(entity);
			}
			for (Attribute attribute : entity.getAttributes()) {
				if (Operation.EXPORT == attribute.getOperation()) {
					// A sequence is created only when the attribute uses a sequence generator and
					// the sync model does not already list that sequence name for the schema of
					// the attribute's entity.
					if (IDGenerator.SEQUENCE == attribute.getIdGenerator()) {
						String schema = attribute.getParent().getSchema();
						if (!syncModel.getSequences(schema).contains(attribute.getSequenceName())) {
							sequenceAttributes.add(attribute);
						}
					}
					// Exported view-based attributes become views rather than columns;
					// getAddTableStatement and getAddColumnsStatement skip them.
					if (attribute.isViewBased()) {
						derivedElements.add(attribute);
					}
				}
			}
			// Generalization foreign keys of view-based entities are never collected.
			if (!entity.isViewBased() && entity.getGeneralizationForeignKey() != null) {
				ForeignKey genFK = entity.getGeneralizationForeignKey();
				if (Operation.EXPORT == genFK.getOperation()) {
					genFks.add(genFK);
				}
			}
		}
		for (Relationship relationship : syncModel.getAllRelationships()) {
			// An exported relationship becomes a view when view based, and otherwise join columns
			// or a bridge table; a non-exported INOUT one only gets its exported foreign keys
			// added.
			if (Operation.EXPORT == relationship.getOperation()) {
				if (relationship.isViewBased()) {
					derivedElements.add(relationship);
				} else {
					outRelationships.add(relationship);
				}
			} else if (Status.INOUT == relationship.getStatus()) {
				synchRelationships.add(relationship);
			}
			// Foreign key indexes are collected separately only for existing non-view INOUT
			// relationships when index synchronization is on; exported relationships add their
			// indexes inside their own statement.
			if (syncModel.synchronizeForeignKeyIndexes() && !relationship.isViewBased() && Status.INOUT == relationship.getStatus()) {
				Index index1 = relationship.getRole1().getForeignKeyIndex();
				Index index2 = relationship.getRole2().getForeignKeyIndex();
				if (index1 != null && Operation.EXPORT == index1.getOperation()) {
					fkIndexes.add(index1);
				}
				if (index2 != null && Operation.EXPORT == index2.getOperation()) {
					fkIndexes.add(index2);
				}
			}
		}
		// Orders each derived element after the derived elements it depends on; a cycle throws
		// here, before the monitor is started.
		derivedElements = sortDerivedElements(derivedElements);
		// Starts the progress monitor 
		int steps = 
				outEntities.size() +
				synchEntities.size()*2 +
				outRelationships.size()*2 +
				synchRelationships.size() +
				genFks.size() +
				derivedElements.size() +
				fkIndexes.size() + 
				sequenceAttributes.size() +
				(syncModel.getJobStore() != null ? 1 : 0) + 
				(syncModel.getDataServices() != null ? 1 : 0);
		// The total counts one unit per collected item, with the synchronized entity and exported
		// relationship lists counted twice, plus one each for a present job store and data
		// services; the loops below report progress with worked(1).
		monitor.beginTask("", steps);
		monitor.subTask("");
		// The finally block ends the monitor even when a DBSyncException leaves a loop early.
		try {
			// Create all the tables and their ids
			Collections.sort(outEntities, ID_COMPARATOR);
			for (Entity entity : outEntities) {
				monitor.subTask(new StringBuilder(" - Class: ").append(entity.getNameAndId()).toString());
				// With failOnError off, an entity in error gets a comment-only statement in place
				// of its create table and generation continues.
				if (entity.getError() != null) {
					if (this.failOnError) {
						throw new DBSyncException(new StringBuilder("Unable to compute DDL for ").append(entity.getNameAndId()).append("(").append(entity.getError()).append(")").toString());
					}
					sqlStatements.add(getErrorStatement(entity));
				} else {
					sqlStatements.add(getAddTableStatement(entity));
				}
				exportedEntities.add(entity.getId());
				monitor.worked(1);
			}
			// Alter any existing tables with the new columns
			Collections.sort(synchEntities, ID_COMPARATOR);
			for (Entity entity : synchEntities) {
				monitor.subTask(new StringBuilder(" - Columns of Class: ").append(entity.getNameAndId()).toString());
				if (entity.getError() != null) {
					if (this.failOnError) {
						throw new DBSyncException(new StringBuilder("Unable to compute DDL for ").append(entity.getNameAndId()).append("(").append(entity.getError()).append(")").toString());
					}
					sqlStatements.add(getErrorStatement(entity));
				} else {
					// Null when the entity has no exported non-view attribute; nothing is added
					// then.
					SQLStatement sql = getAddColumnsStatement(entity);
					if (sql != null) {
						sqlStatements.add(sql);
					}
				}
				monitor.worked(1);
			}
			// Compute the relationships and add the necessary columns
			Collections.sort(outRelationships, ID_COMPARATOR);
			// Bridge relationships create their own table; others add join columns to the owning
			// table; both kinds also add their foreign keys and indexes.
			for (Relationship rel : outRelationships) {
				monitor.subTask(new StringBuilder(" - Association: ").append(rel.getNameAndId()).toString());
				if (rel.getError() != null) {
					if (this.failOnError) {
						throw new DBSyncException(new StringBuilder("Unable to compute DDL for ").append(rel.getNameAndId()).append("(").append(rel.getError()).append(")").toString());
					}
					sqlStatements.add(getErrorStatement(rel));
				} else if (rel.isBridgeTable()) {
					sqlStatements.add(getAddBridgeRelationshipStatement(rel));
				} else {
					sqlStatements.add(getAddRelationshipStatement(rel));
				}
				monitor.worked(1);
			}
			// Add the foreign key related to the generalizations
			Collections.sort(genFks, ID_COMPARATOR);
			for (ForeignKey genFK : genFks) {
				monitor.subTask(new StringBuilder(" - Generalization Foreign Key: ").append(genFK.getName()).toString());
				if (genFK.getError() != null) {
					if (this.failOnError) {
						throw new DBSyncException(new StringBuilder("Unable to compute DDL for ").append(genFK.getNameAndId()).append("(").append(genFK.getError()).append(")").toString());
					}
					sqlStatements.add(getErrorStatement(genFK));
				} else {
					sqlStatements.add(getAddForeignKeyStatement(genFK));
				}
				monitor.worked(1);
			}
			// Add the foreign keys related to the associations (for each synchronized relationships)
			Collections.sort(synchRelationships, ID_COMPARATOR);
			// Each side's foreign key is emitted only when present and marked for export; progress
			// is reported once per relationship either way.
			for (Relationship rel : synchRelationships) {
				monitor.subTask(new StringBuilder(" - Association Foreign Keys: ").append(rel.getModelName()).toString());
				ForeignKey sourceFK = rel.getRole1().getForeignKey();
				ForeignKey targetFK = rel.getRole2().getForeignKey();
				
				if (sourceFK != null && Operation.EXPORT == sourceFK.getOperation()) {
					if (sourceFK.getError() != null) {
						if (this.failOnError) {
							throw new DBSyncException(new StringBuilder("Unable to compute DDL for ").append(sourceFK.getNameAndId()).append("(").append(sourceFK.getError()).append(")").toString());
						}
						sqlStatements.add(getErrorStatement(sourceFK));
					} else {
						sqlStatements.add(getAddForeignKeyStatement(sourceFK));
					}
				}
				if (targetFK != null && Operation.EXPORT == targetFK.getOperation()) {
					if (targetFK.getError() != null) {
						if (this.failOnError) {
							throw new DBSyncException(new StringBuilder("Unable to compute DDL for ").append(targetFK.getNameAndId()).append("(").append(targetFK.getError()).append(")").toString());
						}
						sqlStatements.add(getErrorStatement(targetFK));
					} else {
						sqlStatements.add(getAddForeignKeyStatement(targetFK));
					}
				}
				monitor.worked(1);
			}
			// Add the derived elements
			for (SyncNode element : derivedElements) {
				monitor.subTask(new StringBuilder(" - Derived Element: ").append(element.getNameAndId()).toString());
				if (element.getError() != null) {
					if (this.failOnError) {
						throw new DBSyncException(new StringBuilder("Unable to compute DDL for ").append(element.getNameAndId()).append("(").append(element.getError()).append(")").toString());
					}
					sqlStatements.add(getErrorStatement(element));
				} else {
					SQLStatement stmt = getAddView((TableBasedNode) element);
					if (stmt != null) {
						sqlStatements.add(stmt);
					}
				}
				monitor.worked(1);
			}
			// Add the foreign key indexes
			for (Index fkIndex : fkIndexes) {
				monitor.subTask(new StringBuilder(" - Foreign Key Index: ").append(fkIndex.getName()).toString());
				if (fkIndex.getError() != null) {
					if (this.failOnError) {
						throw new DBSyncException(new StringBuilder("Unable to compute DDL for ").append(fkIndex.getNameAndId()).append("(").append(fkIndex.getError()).append(")").toString());
					}
					sqlStatements.add(getErrorStatement(fkIndex));
				} else {
					sqlStatements.add(getAddIndexStatement(fkIndex));
				}
				monitor.worked(1);
			}
			// Creates all the sequences
			Set<String> seqNames = new HashSet<String>();
			Collections.sort(sequenceAttributes, ID_COMPARATOR);
			for (Attribute attr : sequenceAttributes) {
				String seqName = DBSyncHelper.getQualifiedSequence(attr);
				if (!seqNames.contains(seqName.toUpperCase())) {
					monitor.subTask(new StringBuilder(" - Sequence: '").append(seqName).append("'  (").append(attr.getNameAndId()).append(")").toString());
					sqlStatements.add(getAddSequence(attr));
					monitor.worked(1);
				}
				seqNames.add(seqName.toUpperCase());
			}
			// Copy of Quartz SQL script files 
			if (syncModel.getJobStore() != null && syncModel.getJobStore().getOperation() == Operation.EXPORT) {
				monitor.subTask("Job Store Mapping");
				if (syncModel.getJobStore().getError() != null) {
					if (this.failOnError) {
						throw new DBSyncException(new StringBuilder("Unable to compute DDL for ").append(syncModel.getJobStore().getNameAndId()).append("(").append(syncModel.getJobStore().getError()).append(")").toString());
					}
					sqlStatements.add(getErrorStatement(syncModel.getJobStore()));
				} else {
					sqlStatements.add(getCreateJobSoreMapping(syncModel.getJobStore()));
				}
				monitor.worked(1);
			}
			
			// Copy of Data Services SQL script files 
			if (syncModel.getDataServices() != null && syncModel.getDataServices().getOperation() == Operation.EXPORT) {
				monitor.subTask("Data Services Mapping");
				if (syncModel.getDataServices().getError() != null) {
					if (this.failOnError) {
						throw new DBSyncException(new StringBuilder("Unable to compute DDL for ").append(syncModel.getDataServices().getNameAndId()).append("(").append(syncModel.getDataServices().getError()).append(")").toString());
					}
					sqlStatements.add(getErrorStatement(syncModel.getDataServices()));
				} else {
					sqlStatements.add(getCreateDataServicesMapping(syncModel.getDataServices()));
				}
				monitor.worked(1);
			}
		} finally {
			monitor.done();
		}
	}
	
	/**
	 * This method sort the derived element to guaranteed that all dependencies have been created before their derived elements
	 * 
	 * @param derivedElements
	 * @return the ordered derivation elements
	 * @throws DBSyncException
	 */
	private List<SyncNode> sortDerivedElements(List<SyncNode> derivedElements) throws DBSyncException {		
		// Sorting by id first makes the LinkedHashMap below, and so the pick order among
		// independent elements, deterministic.
		Collections.sort(derivedElements, ID_COMPARATOR);
		List<SyncNode> result = new ArrayList<SyncNode>();
		Map<SyncNode, Set<String>> depMap = new LinkedHashMap<SyncNode, Set<String>>();
		// The ids the scheduled elements clear from the dependency sets (see getNextElement).
		Set<String> scheduledIds = new HashSet<String>();
		// An association is scheduled under the ids of its two roles, so dependencies naming
		// either role are matched; other elements are scheduled under their own id.
		for (SyncNode node : derivedElements) {
			IMFElement mfElem = this.db.getElementById(node.getId());
			if (mfElem instanceof IAssociation) {
				scheduledIds.add(((IAssociation) mfElem).getAssociationRole1().valueOf("@id"));
				scheduledIds.add(((IAssociation) mfElem).getAssociationRole2().valueOf("@id"));
			} else {
				scheduledIds.add(node.getId());
			}
		}
		// A dependency counts only when it is scheduled in this run, is derived, and either its
		// mapping is invalid or DDL mode is on; any other dependency never holds an element back.
		for (SyncNode node : derivedElements) {
			Set<String> dependencies = new LinkedHashSet<String>();
			for (String depId : node.getDependencies()) {
				IMFElement mfElem = this.db.getElementById(depId);
				if (scheduledIds.contains(depId) && DBSyncHelper.isDerived(mfElem) && (!DBSyncHelper.isMappingValid(mfElem) || syncModel.isDDLMode())) { 
					dependencies.add(depId);
				}
			}
			depMap.put(node, dependencies);
		}
		// One element is taken per pass: with A depending on B and B on nothing, pass one takes B
		// and clears B's id from A's set, and pass two takes A. When no element has an empty set,
		// the rest depend on each other and a DBSyncException is thrown.
		int size = depMap.size(); 
		for (int i= 0; i < size; i++) {
			SyncNode next = getNextElement(depMap);
			if (next == null || result.contains(next)) {
				String msg = "Cyclic dependency found computing derivation sequence, some elements are mutually dependant.";
				throw new DBSyncException(msg);
			}
			result.add(next);
		}		
		return result;
	}
	
	/**
	 * Get the next element from the dependency map
	 * @param depMap
	 * @return the next element from the dependency map
	 */
	private SyncNode getNextElement(Map<SyncNode, Set<String>> depMap) {
		// Picks the first element in map order whose remaining dependency set is empty.
		SyncNode nextElement = null;
		for (SyncNode node : depMap.keySet()) {
			if (depMap.get(node).isEmpty()) {
				nextElement = node;
				break;
			}
		}
		// No ready element means every remaining one still waits on another; the caller reports
		// this as a cycle.
		if (nextElement == null) return null;
		// Removing the picked element from the map keeps it from being picked again.
		depMap.remove(nextElement);		
		IMFElement mfElem = this.db.getElementById(nextElement.getId());
		// The picked element's ids are cleared from every remaining set, mirroring how
		// sortDerivedElements scheduled them: both role ids for an association, the element's own
		// id otherwise.
		if (mfElem instanceof IAssociation) {
			String role1Id = ((IAssociation) mfElem).getAssociationRole1().valueOf("@id");
			String role2Id = ((IAssociation) mfElem).getAssociationRole2().valueOf("@id");
			for (SyncNode node : depMap.keySet()) {
				depMap.get(node).remove(role1Id);
				depMap.get(node).remove(role2Id);
			}
		} else {
			for (SyncNode node : depMap.keySet()) {
				depMap.get(node).remove(mfElem.valueOf("@id"));
			}
		}
		
		return nextElement;		
	}
	
	
	
	/**
	 * Get the SQL statement necessary to create the table corresponding to the
	 * entity
	 * 
	 * @param entity the entity
	 * @return the SQL statement necessary to create the table corresponding to the
	 *             entity
	 * @throws DBSyncException if an error occurs
	 */
	private SQLStatement getAddTableStatement(Entity entity) throws DBSyncException {
		// Index statements of the table's attributes, appended after the create table so the table
		// exists when they run.
		List<SQLStatement> subStatements = new ArrayList<SQLStatement>();
		List<String> keyColumns = new ArrayList<String>();
		StringBuffer buf = new StringBuffer();
		buf.append("create table ");
		
		buf.append(getQuotedQualifiedTableName(entity));
		
		buf.append(" (\n");
		// For a subclass table the generalization join columns come first; their key columns form
		// the primary key, and attribute keys are then left out of it.
		if (entity.getGeneralization() != null) {
			for (JoinColumn joinColumn : entity.getGeneralization().getJoinColumns()) {
				buf.append(new StringBuilder("   ").append(getQuotedName(joinColumn.getColumnName())).toString());
				buf.append("  ");
				buf.append(getColumnType(joinColumn.getAttributeId()));
				if (joinColumn.isKey()) {
					buf.append("  not null");
				}
				buf.append(",\n");
				keyColumns.add(getQuotedName(joinColumn.getColumnName()));
			}
		}
		for (Attribute attr : entity.getAttributes()) {
			if (attr.getOperation() == Operation.EXPORT && !attr.isViewBased()) {
				buf.append(new StringBuilder("   ").append(getQuotedName(attr.getColumn())).toString());
				buf.append("  ");
				// Identity keys use the dialect's identity syntax: the column type is written only
				// when the dialect asks for it, H2 gets the literal IDENTITY, and other dialects
				// get getIdentityColumnString for the attribute's SQL type.
				if (attr.isKey() && isIdentity(attr)) {
					if (sqlDialect.hasDataTypeInIdentityColumn()) {
						buf.append(getColumnType(attr.getId())).append(' ');
					}
					if (sqlDialect instanceof H2Dialect) {
						buf.append("IDENTITY");
					} else {
						buf.append(sqlDialect.getIdentityColumnString(attr.getSqlType()));
					}
				} else {
					buf.append(getColumnType(attr.getId()));
				}
				// Non-identity keys are declared not null; otherwise a Sybase database type gets
				// an explicit null clause and other types get none.
				if (attr.isKey() && (!isIdentity(attr))) {
					buf.append("  not null");
				} else if (dbType.getName().contains("Sybase")) {
					buf.append("  null");
				}

				// Every column line ends with a comma so the primary key clause can follow
				// directly; the else branch below removes the last comma when there is no key.
				buf.append(",\n");
				// A BLOB attribute stored in the database takes a second column of its own BLOB
				// type right after the main column.
				if (attr.isDatabaseBLOB()) {
					String blobType = attr.getBlobColumnType();
					buf.append(new StringBuilder("   ").append(getQuotedName(attr.getBlobColumn())).toString());
					buf.append("  ");
					buf.append(blobType);
					if (dbType.getName().contains("Sybase")) {
						buf.append("  null");
					}
					buf.append(",");
					buf.append('\n');
				}
				// Attribute keys join the primary key only for tables without a generalization.
				if (entity.getGeneralization() == null && attr.isKey()) {
					keyColumns.add(getQuotedName(attr.getColumn()));
				}
				Index index = attr.getIndex();
				if (index != null) {
					SQLStatement indexStatement = getAddIndexStatement(index);
					if (indexStatement != null) {
						subStatements.add(indexStatement);
					}
				}
			}
		}
		// In collapse mode each relationship whose join columns live in this entity's table
		// contributes them here, so no alter table is emitted for them later; these columns are
		// never part of the key.
		if (this.collapseRelationshipStatements && this.relByEntityRelId.containsKey(entity.getId())) {
			Iterator<?> iterator = this.relByEntityRelId.getCollection(entity.getId()).iterator();
			while (iterator.hasNext()) {
				Relationship rel = (Relationship) iterator.next();
				List<JoinColumn> joinColumns = rel.getPrimaryRole().getJoinColumns();
				for (Iterator<JoinColumn> iter = joinColumns.iterator(); iter.hasNext();) {
					JoinColumn joinColumn = iter.next();
					buf.append("   ");
					buf.append(getQuotedName(joinColumn.getColumnName()));
					buf.append("  ");
					buf.append(getColumnType(joinColumn.getAttributeId()));
					if (dbType.getName().contains("Sybase")) {
						buf.append(" null");
					}
					buf.append(",");
					buf.append('\n');
				}
			}
		}
		// Example: key columns ID and VERSION give primary key ("ID", "VERSION"), with quotes from
		// the dialect.
		if (!keyColumns.isEmpty()) {
			StringBuffer pkBuf = new StringBuffer();
			pkBuf.append("  primary key (");
			pkBuf.append(StringUtils.join(keyColumns, ", "));
			pkBuf.append(")\n");
			buf.append(pkBuf);
		} else {
			// Remove comma for example in table without pk but with INDENTITY column
			int index = buf.lastIndexOf(",");
			if  (index != -1) {
				buf.delete(index, buf.length());
			}
			buf.append('\n');
		}
		buf.append(')');
		
		// Dialect suffix written after the closing parenthesis; it may be empty.
		buf.append(sqlDialect.getTableTypeString());

		SQLStatement stmt = new SQLStatement(entity);
		
		stmt.addUpdate(buf.toString());
		// Rolling back drops the table; the attribute index rollbacks are added after it.
		stmt.addRollback("drop table "+getQuotedQualifiedTableName(entity));
		for (SQLStatement subStatement : subStatements) {
			stmt.addUpdates(subStatement);
			stmt.addRollbacks(subStatement);
		}
		return stmt;

	}

	/**
	 * Get the SQL statement necessary to add the columns to the table
	 * corresponding to an entity
	 * 
	 * @param entity the entity
	 * @return the SQL statement necessary to add the columns to the table
	 *             corresponding to an entity
	 * @throws DBSyncException if an error occurs
	 */
	private SQLStatement getAddColumnsStatement(Entity entity) throws DBSyncException {
		// Only exported non-view attributes need columns; an entity with none yields null so the
		// caller emits nothing.
		List<Attribute> attributes = new ArrayList<Attribute>();
		for (Attribute attribute : entity.getAttributes()) {
			if (attribute.getOperation() == Operation.EXPORT && !attribute.isViewBased()) {
				attributes.add(attribute);
			}
		}
		if (attributes.isEmpty()) {
			return null;
		}
		SQLStatement stmt = new SQLStatement(entity);

		// Prefixes built once and reused for each column: the alter table with the dialect's add
		// column keyword, and the alter table with drop column.
		String alterTable = new StringBuilder("alter table ").append(getQuotedQualifiedTableName(entity)).append("  ").toString();
		String addColumn = new StringBuilder(alterTable).append(sqlDialect.getAddColumnString().toLowerCase()).append("  ").toString();
		String dropColumn = new StringBuilder(alterTable).append(" drop column  ").toString();

		// Each attribute gives its own update and a matching drop column rollback, plus a second
		// pair for a database BLOB column.
		for (Attribute attribute : attributes) {
			StringBuffer update = new StringBuffer();
			update.append(addColumn);
			update.append(getQuotedName(attribute.getColumn()));
			update.append("  ");
			update.append(getColumnType(attribute.getId()));
			// Key columns added to an existing table are declared not null; on Sybase the other
			// columns get an explicit null.
			if (attribute.isKey()) {
				update.append("  not null");
			} else if (dbType.getName().contains("Sybase")) {
				update.append(" null");
			}
			stmt.addUpdate(update.toString());
			stmt.addRollback(new StringBuilder(dropColumn).append(getQuotedName(attribute.getColumn())).toString());

			if (attribute.isDatabaseBLOB()) {
				update = new StringBuffer();
				update.append(addColumn);
				update.append(getQuotedName(attribute.getBlobColumn()));
				update.append("  ");
				update.append(attribute.getBlobColumnType());
				stmt.addUpdate(update.toString());
				stmt.addRollback(new StringBuilder(dropColumn).append(getQuotedName(attribute.getBlobColumn())).toString());
			}
		}
		return stmt;
	}

	/**
	 * Get the SQL statement necessary to add the columns necessary for the
	 * relationship to the table corresponding to the owner entity of the
	 * relationship
	 * 
	 * @param syncRel the relationship
	 * @return the SQL statement necessary to add the columns necessary for the
	 *             relationship to the table corresponding to the owner entity of
	 *             the relationship
	 * @throws DBSyncException if an error occurs
	 */
	private SQLStatement getAddRelationshipStatement(Relationship syncRel) throws DBSyncException {
		SQLStatement stmt = new SQLStatement(syncRel);
		// In collapse mode the join columns were already written into the create table of the
		// relationship entity, so only the foreign key and index are added here.
		if (!this.collapseRelationshipStatements) {
			String qTable = null;
			
			String relationshipEntityId = syncRel.getRelationshipEntityId();
			// The owning table comes from the sync node when the relationship entity is in the
			// sync model, otherwise from the model element's own table mapping.
			Entity syncEntity = (Entity) syncModel.getNodeById(relationshipEntityId);
			if (syncEntity != null) {
				qTable = getQuotedQualifiedTableName(syncEntity);
			} else {
				qTable = getQuotedQualifiedTableName(db.getElementById(relationshipEntityId));
			}
			String addColumn = new StringBuilder("alter table ").append(qTable).append("  ").append(sqlDialect.getAddColumnString().toLowerCase()).append("  ").toString();
			String dropColumn = new StringBuilder("alter table ").append(qTable).append("  drop column  ").toString();
			// Only the primary role's join columns are added; each gets an add column update and a
			// drop column rollback.
			List<JoinColumn> joinColumns = syncRel.getPrimaryRole().getJoinColumns();
			for (Iterator<JoinColumn> iter = joinColumns.iterator(); iter.hasNext();) {
				JoinColumn joinColumn = iter.next();
				StringBuffer update = new StringBuffer();
				update.append(addColumn);
				update.append(getQuotedName(joinColumn.getColumnName()));
				update.append("  ");
				update.append(getColumnType(joinColumn.getAttributeId()));
				if (dbType.getName().contains("Sybase")) {
					update.append(" null");
				}
				stmt.addUpdate(update.toString());
				stmt.addRollback(new StringBuilder(dropColumn).append(getQuotedName(joinColumn.getColumnName())).toString());
			}
		}
		IAssociation modelRel = (IAssociation) this.db.getElementById(syncRel.getId());
		// Foreign key and index are skipped when the association or its source or target is view
		// based; getAddForeignKeyStatement and getAddIndexStatement also return null unless their
		// item is marked for export.
		boolean viewBased = DBSyncHelper.isViewBased(modelRel) || DBSyncHelper.isSourceOrTargetViewBased(modelRel);
		if (!viewBased) {
			SQLStatement fkStatement = getAddForeignKeyStatement(syncRel.getPrimaryRole().getForeignKey());
			if (fkStatement != null) {
				stmt.addUpdates(fkStatement);
				stmt.addRollbacks(fkStatement);
			}
			SQLStatement fkIndexStmt = getAddIndexStatement(syncRel.getPrimaryRole().getForeignKeyIndex());
			if (fkIndexStmt != null) {
				stmt.addUpdates(fkIndexStmt);
				stmt.addRollbacks(fkIndexStmt);
			}
		}

		return stmt;
	}
	
	/**
	 * Get the SQL statement necessary to create the table corresponding to the
	 * bridge relationship
	 * 
	 * @param syncRel the relationship
	 * @return the SQL statement necessary to create the table corresponding to the
	 *             bridge relationship
	 * @throws DBSyncException if an error occurs
	 */
	private SQLStatement getAddBridgeRelationshipStatement(Relationship syncRel) throws DBSyncException {
		SQLStatement stmt = new SQLStatement(syncRel);
		String table = getQuotedQualifiedTableName(syncRel);
		
		StringBuffer buf = new StringBuffer();
		buf.append("create table ");
		buf.append(table);
		
		buf.append(" (\n");
		
		// Role1 join columns come first, then role2; this order is kept in both the column list
		// and the composite primary key.
		List<JoinColumn> joinColumns =  new ArrayList<JoinColumn>();
		
		List<JoinColumn> role1JoinColumns = syncRel.getRole1().getJoinColumns();
		List<JoinColumn> role2JoinColumns = syncRel.getRole2().getJoinColumns();

		joinColumns.addAll(role1JoinColumns);
		joinColumns.addAll(role2JoinColumns);
		
		List<String> keyColumns = new ArrayList<String>();
		
		// Every bridge column is not null and part of the key: role1 column ORDER_ID and role2
		// column ITEM_ID give primary key ("ORDER_ID", "ITEM_ID").
		for (Iterator<JoinColumn> iter = joinColumns.iterator(); iter.hasNext();) {
			JoinColumn joinColumn = iter.next();
			String column = getQuotedName(joinColumn.getColumnName());
			keyColumns.add(column);
			buf.append(new StringBuilder("   ").append(column).toString());
			buf.append(new StringBuilder("  ").append(getColumnType(joinColumn.getAttributeId())).toString());
			buf.append(" not null,");
			buf.append('\n');
		}
		
		StringBuffer pkBuf = new StringBuffer();
		pkBuf.append("  primary key (");

		for (Iterator<String> iter = keyColumns.iterator(); iter.hasNext();) {
			pkBuf.append(iter.next());
			if (iter.hasNext()) {
				pkBuf.append(", ");
			}
		}
		pkBuf.append(")\n");
		buf.append(pkBuf);
		buf.append(')');
		buf.append(sqlDialect.getTableTypeString());

		stmt.addUpdate(buf.toString());
		stmt.addRollback("drop table "+table);
		IAssociation modelRel = (IAssociation) this.db.getElementById(syncRel.getId());
		boolean viewBased = DBSyncHelper.isViewBased(modelRel) || DBSyncHelper.isSourceOrTargetViewBased(modelRel);
		// Unless view based, both roles' foreign keys and then both indexes are appended, each
		// only when present and exported.
		if (!viewBased) {
			SQLStatement fkStatement = getAddForeignKeyStatement(syncRel.getRole1().getForeignKey());
			if (fkStatement != null) {
				stmt.addUpdates(fkStatement);
				stmt.addRollbacks(fkStatement);
			}
			fkStatement = getAddForeignKeyStatement(syncRel.getRole2().getForeignKey());
			if (fkStatement != null) {
				stmt.addUpdates(fkStatement);
				stmt.addRollbacks(fkStatement);
			}
			SQLStatement fkIndexStmt = getAddIndexStatement(syncRel.getRole1().getForeignKeyIndex());
			if (fkIndexStmt != null) {
				stmt.addUpdates(fkIndexStmt);
				stmt.addRollbacks(fkIndexStmt);
			}
			fkIndexStmt = getAddIndexStatement(syncRel.getRole2().getForeignKeyIndex());
			if (fkIndexStmt != null) {
				stmt.addUpdates(fkIndexStmt);
				stmt.addRollbacks(fkIndexStmt);
			}
		}

		return stmt;
	}

	/**
	 * Get the SQL statement necessary to add a foreign key to the table
	 * corresponding to an entity.
	 * 
	 * @param fk the foreign key
	 * @return the SQL statement necessary to add a foreign key to the table
	 *             corresponding to an entity.
	 */
	private SQLStatement getAddForeignKeyStatement(ForeignKey fk) {
		// Returns null for a missing or non-exported key; the generateSQL loops pass only exported
		// keys, and the relationship builders check for null.
		if (fk != null && Operation.EXPORT == fk.getOperation()) {
			String sourceTable = getQuotedQualifiedTableName(fk);
			
			IDomainClass entity = (IDomainClass) db.getElementById(fk.getTargetEntityId());
			String refTable = "";
			// The referenced table is taken from the model element when its mapping is valid or in
			// DDL mode, otherwise from the sync node of the target entity.
			if (DBSyncHelper.isMappingValid(entity) || syncModel.isDDLMode()) {
				refTable = getQuotedQualifiedTableName(entity);
			} else {
				refTable = getQuotedQualifiedTableName(syncModel.getNodeById(fk.getTargetEntityId()));
			}
			// With fixed names the counter advances on each call, so names follow statement order:
			// the first key is FK1, the next FK2.
			String fkName = useFixedNames ? "FK"+(fkProgessive++) : fk.getName(); 
			return getAddForeignKeyStatement(sourceTable, fkName, refTable, fk, fk.getJoinColumns());
		}
		return null;
	}

	/**Get the SQL statement necessary to add a foreign key to the table
	 * corresponding to an entity.
	 * 
	 * @param qTable the qualified name source table 
	 * @param fkName the foreign key name
	 * @param refQTable the qualified name to the referenced table
	 * @param node the foreign key
	 * @param columns the columns of the foreign key.
	 * @return the SQL statement necessary to add a foreign key to the table corresponding to an entity.
	 */
	private SQLStatement getAddForeignKeyStatement(String qTable, String fkName, String refQTable, SyncNode node, List<JoinColumn> columns) {
		SQLStatement stmt = new SQLStatement(node);

		String alterTable = new StringBuilder("alter table ").append(qTable).append("  ").toString();
		// Local columns and referenced key columns are built in the same order, so position i of
		// one list matches position i of the other.
		List<String> foreignKeyColumn = new ArrayList<String>();
		List<String> refKeyColumn = new ArrayList<String>();

		for (JoinColumn column : columns) {
			foreignKeyColumn.add(getQuotedName(column.getColumnName()));
			String refColumn = DBSyncHelper.getTargetKeyColumn(db, column);
			refKeyColumn.add(getQuotedName(refColumn));
		}

		// The final false is Hibernate's referencesPrimaryKey flag, so the dialect writes the
		// referenced column list explicitly.
		stmt.addUpdate(new StringBuilder(alterTable).append(sqlDialect.getAddForeignKeyConstraintString(fkName,
				foreignKeyColumn.toArray(ArrayUtils.EMPTY_STRING_ARRAY), refQTable, refKeyColumn.toArray(ArrayUtils.EMPTY_STRING_ARRAY), false)).toString());
		// The rollback drops the constraint by the same name, quoted.
		stmt.addRollback(new StringBuilder(alterTable).append(sqlDialect.getDropForeignKeyString()).append(getQuotedName(fkName)).toString());
		return stmt;
	}

	/**
	 * Get the SQL statement necessary to add the index represented by the model
	 * index
	 * 
	 * @param index the index to add
	 * @return the SQL statement necessary to add the index represented by the
	 *             model index
	 */
	private SQLStatement getAddIndexStatement(Index index) {
		// Null unless the index exists and is marked for export.
		if (index != null && Operation.EXPORT == index.getOperation()) {
			// Fixed names IDX1, IDX2, ... advance per created index; the table is schema-qualified
			// when the index has a schema.
			String indexName = getQuotedName(useFixedNames ? "IDX"+(indexProgressive++) : index.getName());
			SQLStatement stmt = new SQLStatement(index);
			StringBuilder sb = new StringBuilder("create index ");
			sb.append(indexName);
			sb.append(new StringBuilder(" on ").append(getQuotedName(index.getSchema(), index.getTable())).append("(").toString());
			// Columns are listed in the index's order and comma-separated, e.g. ("A", "B").
			for (Iterator<String> iterator = index.getColumnNames().iterator(); iterator.hasNext();) {
				String column = iterator.next();
				sb.append(getQuotedName(column));
				if (iterator.hasNext()) {
					sb.append(", ");
				}
			}
			sb.append(')');
			stmt.addUpdate(sb.toString());
			// The rollback uses the same quoted name, without table qualification.
			stmt.addRollback("drop index "+indexName);
			return stmt;
		}
		return null;
	}
	

	/**
	 * Add the statement necessary to define a view of the derived element
	 * 
	 * @param syncNode the derived node (Entity, Attribute or Relationship)
	 * @return the SQL statement necessary to define a view of the derived element
	 */
	private SQLStatement getAddView(TableBasedNode syncNode) throws DBSyncException {
		try {
			String sqlDef = syncNode.getSQLDefinition();
			// A definition starting with "@" produces no statement; generateSQL skips the null.
			if (sqlDef != null && sqlDef.startsWith("@")) {
				return null;
			}
			SQLStatement stmt = new SQLStatement(syncNode);

			IMFElement derivedElement = this.db.getElementById(syncNode.getId());

			String qView = getQuotedQualifiedTableName(syncNode);
			String blobColumn = null;
			// An existing view is dropped first outside DDL mode; that drop gets a null rollback
			// entry.
			boolean viewPresent = syncNode.getSyncModel().tableExists(syncNode.getQualifiedTable());
			if (viewPresent && !syncModel.isDDLMode()) {
				stmt.addUpdate("drop view "+qView);
				stmt.addRollback(null);
			}
			StringBuffer query = new StringBuffer();
			query.append("create view ");
			query.append(qView);
			query.append(" as\n");
			// A non-blank stored definition is used verbatim; otherwise the query comes from the
			// derivation plugin, and its column list is written back into the sync model.
			if (!StringUtils.isBlank(sqlDef)) {
				query.append(sqlDef);
			} else {
				DBSyncMappingProvider mp = new DBSyncMappingProvider(syncModel);
				DerivationQuery derQuery = DerivationPlugin.getQuery(derivedElement, mp);
				query.append(derQuery.getQuery());
				List<Pair<String, String>> columns = derQuery.getColumns();
				// For a derived entity each query column becomes a join column of its
				// generalization: the pair's first value goes to addJoinColumn and the second
				// becomes the column name.
				if (syncNode instanceof Entity) {
					Generalization gen = ((Entity) syncNode).getGeneralization();
					for (Pair<String, String> p : columns) {
						gen.addJoinColumn(p.first, false).setColumnName(p.second);
					}
				} else {
					for (Pair<String, String> p : columns) {
						String column = p.second;
						// DER_ATTR becomes the attribute's own column below and needs no join
						// column; DER_ATTR_BLOB only records that a BLOB column exists.
						if (column.equalsIgnoreCase("DER_ATTR")) {
							continue;
						} else if (column.equalsIgnoreCase("DER_ATTR_BLOB")) {
							blobColumn = "DER_ATTR_BLOB";
							continue;
						}
						JoinColumn joinColumn = null;
						if (syncNode instanceof Relationship) {
							IAssociation rel = (IAssociation) derivedElement;
							// A column goes to role1 when it starts with S_ and the derived role
							// is role1, or starts with T_ and the derived role is role2; any other
							// column goes to role2, so T_ID with a derived role1 ends up on role2.
							boolean isSource = ((column.toUpperCase().startsWith("S_")) && (DomainModelHelper.getDerivedRole(rel) instanceof IAssociationRole1))
									|| ((column.toUpperCase().startsWith("T_")) && (DomainModelHelper.getDerivedRole(rel) instanceof IAssociationRole2));
							if (isSource) {
								joinColumn = ((Relationship) syncNode).getRole1().addJoinColumn(p.first, false);
							} else {
								joinColumn = ((Relationship) syncNode).getRole2().addJoinColumn(p.first, false);
							}
						} else if (syncNode instanceof Attribute) {
							joinColumn = ((Attribute) syncNode).addJoincoColumn(p.first);
						}
						joinColumn.setColumnName(column);
					}
				}
				if (syncNode instanceof Attribute) {
					Attribute derivedAttribute = (Attribute) syncNode;
					// The view column is named DER_ATTR, upper- or lower-case to match the model's
					// naming style.
					derivedAttribute.setColumn(syncModel.isUpperCaseStyle() ? "DER_ATTR".toUpperCase() : "DER_ATTR".toLowerCase());
					// The SQL type is copied from the referenced attribute's sync node, or else
					// from its column metadata, where a non-numeric @sqlTypeId parses to 0; with
					// no referenced attribute the type is left unchanged.
					String refId = derQuery.getReferencedAttribute();
					if (refId!= null) {
						Attribute refAttribute = (Attribute) syncNode.getNodeById(refId);
						if (refAttribute != null) {
						    derivedAttribute.setSqlType(refAttribute.getSqlType());
						} else {
						    IAttribute attr = (IAttribute) db.getElementById(refId);
						    IColumn  columnMetada = DomainModelHelper.getColumnMetaData(attr);
						    if (columnMetada!= null) {
						        derivedAttribute.setSqlType(NumberUtils.toInt(columnMetada.valueOf("@sqlTypeId")));
						    }
						}
					}
					// When the query returned a DER_ATTR_BLOB column, the attribute switches to
					// database BLOB storage with that column.
					if (blobColumn != null) {
						derivedAttribute.setBlobStorageType("database");
						derivedAttribute.setBlobColumn(syncModel.isUpperCaseStyle() ? "DER_ATTR_BLOB".toUpperCase() : "DER_ATTR_BLOB".toLowerCase());
					}
				}				
			}

			
			stmt.addUpdate(query.toString());
			stmt.addRollback("drop view "+qView);
			
			return stmt;
		} catch (DerivationException exc) {
			if (this.failOnError) {
				throw new DBSyncException(new StringBuilder("Unable to compute DDL for ").append(syncNode.getNameAndId()).toString(), exc);
			}
			syncNode.setError(new StringBuilder("Unable to compute the view for the derived element '").append(syncNode.getNameAndId()).append("'").toString());
			SQLStatement stmt = getErrorStatement(syncNode);
			stmt.setException(exc);
			return stmt;
		}
	}

	/**
	 * Builds the quoted schema, a dot and the quoted sequence name, or only the quoted sequence
	 * name when the entity has no schema; the dialect may return several create and drop strings,
	 * each added as its own update or rollback.
	 */
	private SQLStatement getAddSequence(Attribute attribute) {
		SQLStatement stmt = new SQLStatement(attribute);
		String qName = StringUtils.defaultString(attribute.getParent().getSchema());
		if (!StringUtils.isBlank(qName)) {
			qName = new StringBuilder(getQuotedName(qName)).append(".").toString();
		}
		qName = new StringBuilder(qName).append(getQuotedName(attribute.getSequenceName())).toString();
		String[] updateSQLs = sqlDialect.getCreateSequenceStrings(qName);
		String[] rollbackSQLs = sqlDialect.getDropSequenceStrings(qName);
		for (int i = 0; i < updateSQLs.length; i++) {
			stmt.addUpdate(updateSQLs[i]);
		}
		for (int i = 0; i < rollbackSQLs.length; i++) {
			stmt.addRollback(rollbackSQLs[i]);
		}
		return stmt;
	}
	
	/**
	 * Drops the job tables already present in the job schema, then appends the bundle's Quartz
	 * script for the database type with its placeholders filled in.
	 */
	private SQLStatement getCreateJobSoreMapping(JobStore jobStore) {
		SQLStatement stmt = new SQLStatement(jobStore);
		// Set so no final separator is appended; the DROP lines below already end with ';'.
		stmt.omitFinalStatementSeparator = true;
		IDBMetaData metaData = syncModel.getDatabaseMetaData();
		String jobSchema = jobStore.getSchema();
		// A blank or missing prefix falls back to QRTZ_.
		String tablePrefix = StringUtils.defaultIfEmpty(jobStore.getTablePrefix(), "QRTZ_");
		List<String> tablesFound = new ArrayList<String>();
    	Map<String, Object> pars = new HashMap<String, Object>();
    	pars.put("schema", jobSchema);
    	// Tables of the job schema, keyed by upper-cased qualified name and mapped to their stored
    	// spelling, so the match below ignores case while the DROP keeps the database's own case.
    	Map<String, String> allTables = new HashMap<String, String>();
    	List<ITable> tables = metaData.selectElements("temp:Table[string(@schema) = $schema]", pars);
    	for (ITable table : tables) {
    		String qName = DBSyncHelper.getQualifiedName(table.valueOf("@schema"), table.valueOf("@name"));
    		allTables.put(qName.toUpperCase(), qName);
    	}
    	// Each default job table name, prefixed and qualified with the job schema, that already
    	// exists gets a DROP TABLE before the script.
    	for (int i = 0; i < DBConstants.DEFAULT_JOB_TABLES.length; i++) {
    		String tableName = DBSyncHelper.getQualifiedName(jobSchema, tablePrefix+DBConstants.DEFAULT_JOB_TABLES[i]).toUpperCase();
    		if (allTables.containsKey(tableName)) { 
    			tablesFound.add(allTables.get(tableName));
    		}
    	}
		Bundle bundle = Platform.getBundle("com.cyderex.commons.db");
		// With no such bundle entry the statement gets no update at all, not even the DROP lines.
		URL url = bundle.getEntry("Quartz/" + dbType.getQuartzSQLFileName());
		StringBuilder sqlScript = new StringBuilder(); 
		for (String table : tablesFound) {
			sqlScript.append("DROP TABLE ").append(table).append(";\n");
		}
		InputStream inStream = null;
		if (url != null) {
			try {
				inStream = url.openStream();
				String ddlScript = IOUtils.toString(inStream);
				// The placeholders ${SCHEMA}, ${TABLE_PREFIX} and ${QTABLE_PREFIX} become the
				// schema, the prefix and the schema-qualified prefix.
				ddlScript = StringUtils.replace(ddlScript, "${SCHEMA}", jobSchema);
				ddlScript = StringUtils.replace(ddlScript, "${TABLE_PREFIX}", tablePrefix);
				ddlScript = StringUtils.replace(ddlScript, "${QTABLE_PREFIX}", DBSyncHelper.getQualifiedName(jobSchema, tablePrefix));
				sqlScript.append(ddlScript);
				stmt.addUpdate(sqlScript.toString());
				stmt.addRollback("-- Job Store Mapping must be manually removed");
			} catch (Throwable exc) {
				String stackTrace = ExceptionUtils.getFullStackTrace(exc);
				StringBuffer buf = new StringBuffer();
				for (String row : StringUtils.split(stackTrace, "\n")) {
					buf.append(new StringBuilder("--").append(row).append("\n").toString());
				}
				stmt.addUpdate(buf.toString());
				stmt.setException(exc);
			} finally {
				// Runs on every path; closeQuietly ignores a null stream and any close failure.
				IOUtils.closeQuietly(inStream);
			}
		}
		return stmt;
	}
	
	/**
	 * Same steps as the job store mapping, with WR_ as the default prefix, the data services table
	 * list, and a script path taken directly from the database type.
	 */
	private SQLStatement getCreateDataServicesMapping(DataServices dataServices) {
		SQLStatement stmt = new SQLStatement(dataServices);
		stmt.omitFinalStatementSeparator = true;
		IDBMetaData metaData = syncModel.getDatabaseMetaData();
		String schema = dataServices.getSchema();
		String tablePrefix = StringUtils.defaultIfEmpty(dataServices.getTablePrefix(), "WR_");
		List<String> tablesFound = new ArrayList<String>();
    	Map<String, Object> pars = new HashMap<String, Object>();
    	pars.put("schema", schema);
    	Map<String, String> allTables = new HashMap<String, String>();
    	List<ITable> tables = metaData.selectElements("temp:Table[string(@schema) = $schema]", pars);
    	for (ITable table : tables) {
    		String qName = DBSyncHelper.getQualifiedName(table.valueOf("@schema"), table.valueOf("@name"));
    		allTables.put(qName.toUpperCase(), qName);
    	}
    	for (int i = 0; i < DBConstants.DEFAULT_DATA_SERVICES_TABLES.length; i++) {
    		String tableName = DBSyncHelper.getQualifiedName(schema, tablePrefix+DBConstants.DEFAULT_DATA_SERVICES_TABLES[i]).toUpperCase();
    		if (allTables.containsKey(tableName)) { 
    			tablesFound.add(allTables.get(tableName));
    		}
    	}
		Bundle bundle = Platform.getBundle("com.cyderex.commons.db");
		URL url = bundle.getEntry(dbType.getDataServicesSQLFileName());
		StringBuilder sqlScript = new StringBuilder(); 
		for (String table : tablesFound) {
			sqlScript.append("DROP TABLE ").append(table).append(";\n");
		}
		InputStream inStream = null;
		if (url != null) {
			try {
				inStream = url.openStream();
				String ddlScript = IOUtils.toString(inStream);
				ddlScript = StringUtils.replace(ddlScript, "${SCHEMA}", schema);
				ddlScript = StringUtils.replace(ddlScript, "${TABLE_PREFIX}", tablePrefix);
				ddlScript = StringUtils.replace(ddlScript, "${QTABLE_PREFIX}", DBSyncHelper.getQualifiedName(schema, tablePrefix));
				sqlScript.append(ddlScript);
				stmt.addUpdate(sqlScript.toString());
				stmt.addRollback("-- Data Services Mapping must be manually removed");
			} catch (Throwable exc) {
				String stackTrace = ExceptionUtils.getFullStackTrace(exc);
				StringBuffer buf = new StringBuffer();
				for (String row : StringUtils.split(stackTrace, "\n")) {
					buf.append(new StringBuilder("--").append(row).append("\n").toString());
				}
				stmt.addUpdate(buf.toString());
				stmt.setException(exc);
			} finally {
				IOUtils.closeQuietly(inStream);
			}
		}
		return stmt;
	}
	

	/**
	 * Only table-based nodes and foreign keys carry a table; for any other node both parts stay
	 * null and nothing is quoted.
	 */
	private String getQuotedQualifiedTableName(SyncNode node) {
		String schema = null;
		String table = null;
		if (node instanceof TableBasedNode) {
			schema = ((TableBasedNode)node).getSchema();
			table = ((TableBasedNode)node).getTable();
		} else if (node instanceof ForeignKey) {
			schema = ((ForeignKey)node).getSchema();
			table = ((ForeignKey)node).getTable();
		}
		return getQuotedName(schema, table);
	}

	private String getQuotedQualifiedTableName(IMFElement element) {
		// The schema is left out when the sync model ignores schemas; the table is the element's
		// @db:table value.
		String schema = syncModel.ignoreSchema() ? null : DomainModelHelper.getCurrentSchema(element);
		return getQuotedName(schema, element.valueOf("@db:table"));
	}

	
	/**
	 * Blank parts are dropped and the rest each wrapped in the dialect's quotes, then joined with
	 * dots: with double-quote quoting, ("APP", "ORDERS") gives "APP"."ORDERS" and (null, "ORDERS")
	 * gives "ORDERS".
	 */
	private String getQuotedName(String... names) {
		List<String> tokens = new ArrayList<String>();
		for (int i=0; i<names.length; i++) {
			if (!StringUtils.isBlank(names[i])) {
				tokens.add(new StringBuilder(String.valueOf(sqlDialect.openQuote())).append(names[i]).append(sqlDialect.closeQuote()).toString());
			}
		}
		return StringUtils.join(tokens, ".");
	}
	
	

	private boolean isIdentity(Attribute attribute) {
		if (IDGenerator.IDENTITY == attribute.getIdGenerator())
			return true;
		return false;
	}

	/**
	 * @param attrId the attribute id
	 * @return the database type of the column of the attribute
	 * @throws DBSyncException if the type cannot be determined
	 */
	private String getColumnType(String attrId) throws DBSyncException {
		// Prefers the column type recorded on the sync node; otherwise looks the column up in the
		// database metadata by the attribute's current table and column, also filtering by schema
		// when it is not blank, and derives the type from it with the dialect.
		Attribute attr = (Attribute) syncModel.getNodeById(attrId);
		if (attr != null) {
			return attr.getColumnType();
		} else {
			IAttribute attribute = (IAttribute) db.getElementById(attrId);
			String schema = DomainModelHelper.getCurrentSchema(attribute);
			Map<String, Object> vars = new HashMap<String, Object>();
	    	vars.put("t", DomainModelHelper.getCurrentTable(attribute));
	    	vars.put("c", attribute.valueOf("@db:column"));
			IColumn col = null;
			if (StringUtils.isBlank(schema)) {
		    	col = (IColumn)db.getDBMetaData().selectSingleElement("temp:Table[@name=$t]/temp:Column[@name=$c]", vars);
			} else {
		    	vars.put("s", schema);
		    	col = (IColumn)db.getDBMetaData().selectSingleElement("temp:Table[@schema=$s and @name=$t]/temp:Column[@name=$c]", vars);
			}
			if (col != null) {
				return TypeInfo.get(col, syncModel.getDialect()).dbType;
			} else {
				// Neither source knows the column, so building the calling statement fails with
				// this exception.
				throw new DBSyncException(new StringBuilder("Unable to determine the database type for the column of the attribute '").append(attrId).append("'").toString());
			}
		}
	}

	/**
	 * @param node the node in error
	 * @return the statement for the node in error
	 */
	private SQLStatement getErrorStatement(SyncNode node) {
		// Turns each line of the node's error into a SQL comment, e.g. "bad type\nno key" gives
		// "--bad type\n--no key\n"; split skips empty lines, and no rollback is added.
		SQLStatement stmt = new SQLStatement(node);
		StringBuffer buf = new StringBuffer();
		for (String row : StringUtils.split(node.getError(), "\n")) {
			buf.append(new StringBuilder("--").append(row).append("\n").toString());
		}
		stmt.addUpdate(buf.toString());
		return stmt;
	}

	/**
	 * Get the SQL statements generated during the export operation
	 * 
	 * @return the SQL statements generated during the export operation
	 */
	public List<SQLStatement> getSQLStatements() {
		// Null before the first generateSQL call.
		return sqlStatements;
	}

	/**
	 * False before generation; true as soon as any statement has an error or an exception, such as
	 * a derivation or script reading failure.
	 */
	public boolean errorOccurred() {
		if (this.sqlStatements == null) return false;
		for (SQLStatement stmt : sqlStatements) {
			if (stmt.getError() != null || stmt.getException() != null) return true;
		}
		return false;
	}

}
