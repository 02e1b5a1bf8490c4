/*
 * Builds a DBSyncModel that compares the domain classes and associations mapped to one database
 * with that database's metadata. Each node is marked OUT when it exists only in the model and must
 * be exported, IN when it exists only in the database and can be imported, or INOUT when both
 * sides already map it. The constructor prunes the model lists to in-scope elements of this
 * database and indexes every table and column of the metadata by upper-cased qualified name.
 * createSynchronizationModel then handles model entities, model associations and database tables
 * in that order, and fills shared maps that later steps use to resolve foreign keys to entities
 * created earlier. createDDLModel instead turns every mapped element into an OUT node marked for
 * export; both create methods add to the same syncModel held by the instance.
 */
package com.cyderex.ide.ui.dbsync;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.db.DBConstants;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.core.DomainClassHelper;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.DomainModelHelper.IDGenerator;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.operations.DataServicesClipboardHandler;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IColumn;
import com.cyderex.ide.model.IDataServices;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IForeignKey;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IIndex;
import com.cyderex.ide.model.IJoinColumn;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.ISequence;
import com.cyderex.ide.model.ITable;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.dbsync.Constants.Operation;
import com.cyderex.ide.ui.dbsync.Constants.Status;
import com.cyderex.ide.ui.dbsync.collections.IgnoreCaseSet;
import com.cyderex.ide.ui.dbsync.model.Attribute;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;
import com.cyderex.ide.ui.dbsync.model.DataServices;
import com.cyderex.ide.ui.dbsync.model.Entity;
import com.cyderex.ide.ui.dbsync.model.EntityPackage;
import com.cyderex.ide.ui.dbsync.model.ForeignKey;
import com.cyderex.ide.ui.dbsync.model.Generalization;
import com.cyderex.ide.ui.dbsync.model.JobStore;
import com.cyderex.ide.ui.dbsync.model.JoinColumn;
import com.cyderex.ide.ui.dbsync.model.Relationship;
import com.cyderex.ide.ui.dbsync.model.RelationshipRole;
import com.cyderex.ide.ui.dbsync.model.RelationshipRole.Cardinality;
import com.cyderex.ide.ui.dbsync.model.SyncNode;
import com.cyderex.ide.ui.dbsync.model.TableBasedNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.hibernate.dialect.Dialect;

public class ModelFactory {

	/**
	 * The model under construction. It is created once by the constructor and returned by both
	 * create methods, so every add call in this class writes into it.
	 */
	private final DBSyncModel syncModel;

	/**
	 * Null means a full synchronization. Otherwise only these elements pass acceptElement, and
	 * createSynchronizationModel runs in partial mode, which skips importing new tables, job store
	 * tables and data service tables.
	 */
	private Set<IMFElement> selectedElements;

	/**
	 * Domain classes of the database, sorted by DATAMODEL_COMPARATOR and then pruned by the
	 * constructor to elements in scope that are selected, not volatile, and not mapped to another
	 * database.
	 */
	private List<IDomainClass> entities;

	private List<IAssociation> relationships;

	/**
	 * Upper-cased "schema.table.column" to the model attribute that maps it. Join columns of
	 * associations stored in an entity's own table are entered with a null value. A get that
	 * returns null for a key that is present therefore means the column is owned by a relationship
	 * rather than by an attribute.
	 */
	private Map<String, IAttribute> modelledColumns;

	/**
	 * Upper-cased qualified column name to the IN attribute created for it. addIncomingJoinColumns
	 * uses it to resolve foreign keys that point at imported tables.
	 */
	private Map<String, Attribute> unmodelledColumns;

	/**
	 * OUT entities keyed by model id. addJoinColumns reads their generalizations for referenced
	 * entities that are not mapped yet.
	 */
	private Map<String, Entity> outgoingEntities;

	/**
	 * INOUT entities keyed by upper-cased qualified table name. This map is filled before the
	 * table pass, which uses it to tell mapped tables from new ones.
	 */
	private Map<String, Entity> mappedEntities;

	/**
	 * IN entities created from unmapped tables, keyed by upper-cased qualified table name. They
	 * are resolved as foreign key endpoints in the second table pass.
	 */
	private Map<String, Entity> unmodelledTables;

	/**
	 * Caches ghost entities by upper-cased qualified table, so that several attributes stored in
	 * the same secondary table share a single ghost entity.
	 */
	private Map<String, Entity> ghostEntities;

	/**
	 * Keys are upper-cased qualified table names ("SCHEMA.TABLE"), which map to ITable, and
	 * qualified column names ("SCHEMA.TABLE.COLUMN"), which map to IColumn. Lookups must
	 * upper-case their key the same way.
	 */
	private Map<String, IMFElement> dbMetadataMap;

	/**
	 * Tables already covered by a mapped entity, a secondary-table attribute or a mapped
	 * association. The table pass never imports them as new entities. The set ignores case, so
	 * plain contains calls need no upper-casing.
	 */
	private Set<String> mappedTables = new IgnoreCaseSet();

	/**
	 * Upper-cased table or view name to the upper-cased column names generated for it so far. It
	 * keeps generated table, view, sequence and column names from colliding. Sequence names are
	 * stored with a null value.
	 */
	private Map<String, Set<String>> exportedNames = new HashMap<String, Set<String>>();

	/**
	 * When true, qualified names are bare table names, getSchema returns "", and no schema is set
	 * on the nodes created here.
	 */
	private boolean ignoreSchema;

	/**
	 * Optional Table elements supplied by the caller, keyed by upper-cased qualified name.
	 * getTableMetaData consults them before the live database metadata.
	 */
	private Map<String, Element> localMetaDataMap;

	/**
	 * Counters for the synthetic ids of IN nodes ("#ent1", "#att1", "#rel1", "#role1" and so on).
	 * Ghost entities and their columns share the entity and attribute counters but use the "@"
	 * prefix instead.
	 */
	private int entId = 1;

	private int attrId = 1;

	private int relId = 1;

	private int roleId = 1;

	/**
	 * Full-metadata constructor with schemas kept, so qualified names include the schema.
	 */
	public ModelFactory(IDatabase db, Set<IMFElement> selectedElements) throws DBSyncException {
		this(db, selectedElements, false);
	}

	/**
	 * Runs the main constructor with schemas kept, then indexes the caller's Table elements.
	 * getTableMetaData prefers these elements over the database's own metadata, for example when
	 * checking whether a view has an SQLDefinition.
	 */
	public ModelFactory(IDatabase db, Set<IMFElement> selectedElements, Element localMetaData) throws DBSyncException {
		this(db, selectedElements, false);
		if (localMetaData != null) {
			localMetaDataMap = new HashMap<String, Element>();
			Iterator<?> iterator = localMetaData.elementIterator("Table");
			while (iterator.hasNext()) {
				Element table = (Element) iterator.next();
				String qTableName = DBSyncHelper.getQualifiedName(table.attributeValue("schema"),
						table.attributeValue("name"));
				// The key is upper-cased because getTableMetaData upper-cases its lookup key. A
				// table named "app.Orders" is therefore found as "APP.ORDERS".
				localMetaDataMap.put(qTableName.toUpperCase(), table);
			}
		}
	}

	/**
	 * Loads the model's classes and associations, removes those this database must not handle, and
	 * registers every sequence, table, column, foreign key and index of the database metadata with
	 * the sync model and with dbMetadataMap. Any failure while creating the sync model is wrapped
	 * in a DBSyncException.
	 */
	public ModelFactory(IDatabase db, Set<IMFElement> selectedElements, boolean ignoreSchema)
			throws DBSyncException {
		this.selectedElements = selectedElements;
		this.ignoreSchema = ignoreSchema;
		try {
			this.syncModel = new DBSyncModel(db, ignoreSchema);
		} catch (Exception e) {
			throw new DBSyncException("Unable to initialize the DBSync model", e);
		}
		this.modelledColumns = Maps.newHashMap();
		this.unmodelledColumns = Maps.newHashMap();
		this.outgoingEntities = Maps.newHashMap();
		this.mappedEntities = Maps.newHashMap();
		this.unmodelledTables = Maps.newHashMap();
		this.ghostEntities = Maps.newHashMap();
		this.dbMetadataMap = Maps.newHashMap();
		// Copies the results into new lists, so the iterator removals below touch only this
		// factory's lists.
		this.entities = Lists.newArrayList(db.<IDomainClass> getElementsByQualifiedName("Class"));
		this.relationships = Lists.newArrayList(db.<IAssociation> getElementsByQualifiedName("Association"));
		// Key elements sort first, then elements sort by id regardless of case. The nodes are
		// therefore added in a stable order from run to run.
		Collections.sort(entities, DATAMODEL_COMPARATOR);
		Collections.sort(relationships, DATAMODEL_COMPARATOR);
		List<IPackage> packages = new ArrayList<IPackage>(db.<IPackage>getElementsByQualifiedName("Package"));
		// getEntityPackage is called here only for its effect on the sync model's package tree;
		// the returned package is discarded. Packages outside the project's scope are skipped.
		for (IPackage pkg : packages) {
			if (!isValidScope(pkg)) {
				continue;
			}
			getEntityPackage(pkg);
		}
		Iterator<IDomainClass> iterator = entities.iterator();
		while (iterator.hasNext()) {
			IDomainClass entity = iterator.next();
			// Drops classes that are out of scope, volatile or not selected.
			if (!isValidScope(entity) || (DomainModelHelper.isVolatile(entity)) || !acceptElement(entity)) {
				iterator.remove();
				continue;
			}
			// A class mapped to a different database is dropped. A class with no mapping database
			// is kept, so it can be exported to this one.
			IDatabase mappingDB = DomainModelHelper.getMappingDatabase(entity);
			if ((mappingDB != null) && (mappingDB != db)) {
				iterator.remove();
				continue;
			}
		}
		Iterator<IAssociation> relIterator = relationships.iterator();
		while (relIterator.hasNext()) {
			IAssociation rel = relIterator.next();
			if (!isValidScope(rel) || (DomainModelHelper.isVolatile(rel)) || !acceptElement(rel)) {
				relIterator.remove();
				continue;
			}
			IDatabase mappingDB = DomainModelHelper.getMappingDatabase(rel);
			if ((mappingDB != null) && (mappingDB != db)) {
				relIterator.remove();
				continue;
			}
		}
		// Each sequence is registered by its schema and name. The variable holds the schema,
		// despite its name.
		List<ISequence> seqMF = syncModel.getDatabaseMetaData().getSequenceList();
		for (ISequence seq : seqMF) {
			String qTableName = seq.valueOf("@schema");
			String tableName = seq.valueOf("@name");
			syncModel.registerDatabaseSequence(qTableName, tableName);
		}
		List<ITable> tablesMF = syncModel.getDatabaseMetaData().getTableList();
		// For each table, its column names are collected and each column is indexed by its
		// qualified upper-cased name. The table is then indexed and registered.
		for (ITable table : tablesMF) {
			String tableName = table.valueOf("@name");
			String qTable = getQualifiedTableName(table);
			Set<String> cols = new HashSet<String>();
			for (IColumn column : table.getColumnList()) {
				cols.add(column.valueOf("@name"));
				dbMetadataMap.put(getQualifiedColumnName(column).toUpperCase(), column);
			}
			dbMetadataMap.put(qTable.toUpperCase(), table);
			// Registered under both the qualified and the bare table name, so column lookups work
			// whether or not a caller includes the schema.
			syncModel.registerDatabaseTable(qTable, cols);
			syncModel.registerDatabaseTable(tableName, cols);
			// Foreign key names and then index names are both passed to
			// registerDatabaseForeignKey.
			for (IForeignKey fk : table.getForeignKeyList()) {
				String fkName = fk.valueOf("@name");
				syncModel.registerDatabaseForeignKey(fkName);
			}
			for (IIndex index : table.getIndexList()) {
				String indexName = index.valueOf("@name");
				syncModel.registerDatabaseForeignKey(indexName);
			}
		}
	}

	/**
	 * Walks up the parent chain and returns true at the first IDomainModel ancestor. If the
	 * element or any ancestor below the domain model belongs to another project or is part of the
	 * system model, the walk returns false.
	 */
	protected boolean isValidScope(IMFElement element) {
		if (element instanceof IDomainModel) {
			return true;
		}
		if (EnterpriseCore.belongsToOtherProject(element)) {
			return false;
		}
		if (DomainModelHelper.isSystemModelPart(element)) {
			return false;
		}
		return isValidScope(element.getParentElement());
	}

	/**
	 * Builds the comparison in several phases. First the job store and data services, then model
	 * entities (INOUT if mapped to an existing table, otherwise OUT), then model associations.
	 * Next, each database table either adds IN attributes to a mapped entity or becomes an IN
	 * entity, and foreign keys are queued. Queued foreign keys then become IN relationships or
	 * generalizations, entities without children are removed, and duplicate generalization columns
	 * are resolved.
	 */
	public DBSyncModel createSynchronizationModel() throws DBSyncException {
		boolean partialSynchronize = selectedElements != null;
		Entity ent;
		// Both calls return without adding anything in partial mode.
		processJobStore(partialSynchronize);
		processDataServices(partialSynchronize);
		for (IDomainClass entity : entities) {
			// A validly mapped entity is added only when its table exists in the metadata. A
			// mapped entity whose table is missing is left out entirely, not exported again.
			if (DBSyncHelper.isMappingValid(entity)) {
				if (dbMetadataMap.containsKey(getQualifiedTableName(entity).toUpperCase())) {
					addMappedEntity(entity);
				}
				continue;
			}
			if (acceptElement(entity)) {
				addOutgoingEntity(entity);
			}
		}
		// Qualified table names of mapped many-to-many associations. The table pass uses them so
		// it does not also report these bridge tables as new N:N relationships.
		Set<String> bridgeTables = new HashSet<String>();

		for (IAssociation relationship : relationships) {
			boolean acceptRel = acceptElement(relationship);

			if (DBSyncHelper.isMappingValid(relationship)) {
				// A mapped association whose table is missing in the database is skipped.
				if (!dbMetadataMap.containsKey(getQualifiedTableName(relationship).toUpperCase())) {
					continue;
				}

				// View-based associations get no FK or index checks. Their table is still added to
				// mappedTables, so it is not imported as a new entity.
				if (!(DBSyncHelper.isViewBased(relationship))) {
					if (acceptRel && !DBSyncHelper.isSourceOrTargetViewBased(relationship)) {
						addMappedRelationship(relationship);
					}
					if (DBSyncHelper.isManyToManyRel(relationship)) {
						bridgeTables.add(getQualifiedTableName(relationship));
					}
				}
				mappedTables.add(getQualifiedTableName(relationship));
			} else if (acceptRel) {
				addOutgoingRelationship(relationship);
			}
		}

		// Each preference, when set, loads a list of upper-cased qualified table names to leave
		// out of the table pass. A null list means nothing is filtered.
		List<String> dataServicesTables = null;
		if (MFUIPlugin.getDefault().getPreferenceStore().getBoolean("IGNORE_DATA_SERVICES_TABLES")) {
			dataServicesTables = DBSyncHelper.getDataServicesTables(syncModel.getDatabase());
		}
		List<String> jobStoreTables = null;
		if (MFUIPlugin.getDefault().getPreferenceStore().getBoolean("IGNORE_QUARTZ_TABLES")) {
			jobStoreTables = DBSyncHelper.getJobStoreTables(syncModel.getDatabase());
		}

		// Tables that have foreign keys are queued here and handled only after every table has
		// produced its entity. A foreign key can point at a table that appears later in the list.
		Map<ITable, String[]> relTables = new HashMap<ITable, String[]>();
		List<ITable> tables = syncModel.getDatabaseMetaData().getTableList();
		for (ITable table : tables) {
			boolean addJobTableToModel = true;
			boolean addDataServicesTable = true;
			String qTableName = getQualifiedTableName(table);
			ent = mappedEntities.get(qTableName.toUpperCase());
			// In partial mode a table is considered only if it backs a mapped entity that was
			// selected. The flag keeps its job store name but decides this case as well.
			if (partialSynchronize) {
				addJobTableToModel = ent != null && acceptElement(ent.getWebMLElementById(ent.getId()));
			}
			if (jobStoreTables != null && jobStoreTables.contains(qTableName.toUpperCase())) {
				addJobTableToModel = false;
			}
			if (dataServicesTables != null && dataServicesTables.contains(qTableName.toUpperCase())) {
				addDataServicesTable = false;
			}
			if (!addJobTableToModel || !addDataServicesTable) {
				continue;
			}
			String[] fks = DBSyncHelper.getForeignKeyNames(table);
			boolean isView = table.valueOf("@type").equals("VIEW");
			// A non-view bridge table never becomes an entity. It is queued as an N:N candidate
			// only when it has exactly two foreign keys and is not already the table of a mapped
			// many-to-many association.
			if (!isView && DBSyncHelper.isBridgeTable(table)) {
				if (fks.length == 2 && !bridgeTables.contains(qTableName)) {
					relTables.put(table, fks);
				}
				continue;
			}
			// For a mapped table, every non-FK column without a modelled attribute becomes an IN
			// attribute. A column that is present in modelledColumns with a null value is a
			// relationship join column, so its IN attribute is marked REMOVE at once.
			Entity syncEntity = mappedEntities.get(qTableName.toUpperCase());
			if (syncEntity != null) {
				for (IColumn column : DBSyncHelper.getNonFKColumns(table, true)) {
					String qColumnName = qTableName + "." + column.valueOf("@name");
					if (modelledColumns.get(qColumnName.toUpperCase()) == null) {
						Attribute attribute = addIncomingAttribute(syncEntity, column);
						if (modelledColumns.containsKey(qColumnName.toUpperCase())) {
							attribute.setOperation(Operation.REMOVE);
						}
					}
				}
			} else if (!partialSynchronize && !mappedTables.contains(qTableName)) {
				addIncomingEntity(table);
			}
			// Mapped tables are queued too, so foreign keys the model lacks can still surface as
			// IN relationships.
			if (fks.length != 0) {
				relTables.put(table, fks);
			}
		}

		// An unmapped bridge table becomes an N:N relationship from its two queued foreign keys.
		// In any other table, a foreign key that covers the whole primary key is treated as a
		// generalization. Every other foreign key becomes a 1:N relationship unless a mapped
		// association already uses its columns.
		for (ITable table : relTables.keySet()) {
			String qTableName = getQualifiedTableName(table).toUpperCase();
			String[] fks = relTables.get(table);
			if (DBSyncHelper.isBridgeTable(table) && !mappedEntities.containsKey(qTableName)) {
				try {
					addIncomingNNRelationship(table, fks[0], fks[1]);
				} catch (Exception e) {
					throw new DBSyncException("Error processing incoming N:N relationship on table '"
							+ getQualifiedTableName(table) + "'", e);
				}
			} else {
				for (String fk : fks) {
					if (isGeneralizationFK(table, fk)) {
						// The generalization is skipped when the model already has it over the
						// same columns, or when a mapped 1:1 association uses that key. For
						// example, a table with primary key (ID) and a foreign key on ID to a
						// mapped parent is a generalization candidate unless the model already
						// declares it.
						if (!isGeneralizationModelled(table, fk) && !isUsedAsOneToOne(table, fk)) {
							try {
								addIncomingGeneralization(table, fk);
							} catch (Exception e) {
								throw new DBSyncException("Error incoming generalization on table '"
										+ getQualifiedTableName(table) + "'", e);
							}
						}
					} else if (getRelationshipByForeignKey(table, fk) == null) {
						try {
							addIncomingRelationship(table, fk);
						} catch (Exception e) {
							throw new DBSyncException("Error processing incoming 1:N relationship on table '"
									+ getQualifiedTableName(table) + "'", e);
						}
					}
				}
			}
		}

		// Entities left without children, such as mapped tables whose columns are all modelled,
		// are removed from the sync model and from this local list.
		List<Entity> entities = syncModel.findNodes(Entity.class);
		Iterator<Entity> iterator = entities.iterator();
		while (iterator.hasNext()) {
			Entity entity = iterator.next();
			if (entity.getChildren().isEmpty()) {
				syncModel.remove(entity);
				iterator.remove();
			}
		}
		// For IN and INOUT entities with a generalization, IN attributes whose column is one of
		// its join columns are marked REMOVE and linked to that join column. The key column is
		// then not also imported as a plain attribute.
		for (Entity ent2 : entities) {
			if (Status.OUT == ent2.getStatus()) {
				continue;
			}
			Generalization gen = ent2.getGeneralization();
			if (gen != null) {
				Map<String, JoinColumn> joinColumns = new HashMap<String, JoinColumn>();
				for (JoinColumn joinColumn : gen.getJoinColumns()) {
					joinColumns.put(joinColumn.getColumnName().toUpperCase(), joinColumn);
				}
				for (Attribute attribute : ent2.getAttributes(Status.IN)) {
					JoinColumn jc = joinColumns.get(attribute.getColumn().toUpperCase());
					if (jc != null) {
						attribute.setOperation(Operation.REMOVE);
						attribute.setGeneralizationJoinColumn(jc);
					}
				}
				// For mapped entities, the generalization is removed when both the
				// generalization's super entity and its foreign key's target appear among the
				// model entity's ancestors, and the target comes later in that list.
				if (Status.INOUT == ent2.getStatus()) {
					ForeignKey genFK = gen.getForeignKey();
					if ((gen != null) && (genFK != null)) {
						IDomainClass entity = (IDomainClass) syncModel.getWebMLElementById(ent2.getId());
						List<IDomainClass> ancestorEntities = DomainClassHelper.getAncestorEntitiesAndSelf(entity);
						IDomainClass genSuperDomainClass = (IDomainClass) syncModel.getWebMLElementById(gen
								.getSuperEntityId());
						IDomainClass genFKSuperDomainClass = (IDomainClass) syncModel.getWebMLElementById(genFK
								.getTargetEntityId());
						int indexGen = ancestorEntities.indexOf(genSuperDomainClass);
						int indexGenFK = ancestorEntities.indexOf(genFKSuperDomainClass);
						if (indexGen != -1 && indexGenFK != -1 && indexGenFK > indexGen) {
							ent2.removeGeneralization();
						}
					}
				}
			}
		}
		// When the DBSync dialog setting "ignoreForeignKeys" is on, every foreign key node is
		// marked REMOVE and hidden instead of being dropped from the model.
		IDialogSettings settings = WRUIPlugin.getDefault().retrieveDialogSettings(
				DBSyncPlugin.class.getSimpleName());
		if (settings != null && settings.getBoolean("ignoreForeignKeys")) {
			for (SyncNode node : DBSyncHelper.getForeignKeysElements(syncModel)) {
				node.setOperation(Operation.REMOVE);
				node.setHidden(true);
			}
		}
		return syncModel;
	}

	/**
	 * Resolves the model package chain of an element to the matching EntityPackage in the sync
	 * model. A non-package element is first moved to its nearest Package ancestor, and null is
	 * returned if there is none. The chain is built outermost first by inserting at index 0. For
	 * packages A containing B the lookup is locatePackage("A").locatePackage("B"), and each step
	 * uses the package's name, or its id when the name is empty.
	 */
	private EntityPackage getEntityPackage(IMFElement element) {
		if (!(element instanceof IPackage)) {
			element = element.selectSingleElement("ancestor::Package[1]");
		}
		if (element == null) {
			return null;
		}
		List<IMFElement> subPackages = new ArrayList<IMFElement>();
		while (element instanceof IPackage) {
			subPackages.add(0, element);
			element = element.selectSingleElement("ancestor::Package[1]");
		}
		Iterator<IMFElement> pkgIterator = subPackages.iterator();
		IMFElement entPkg = pkgIterator.next();
		EntityPackage pkg = syncModel.locatePackage(StringUtils.defaultIfEmpty(entPkg.valueOf("@name"),
				entPkg.valueOf("@id")));
		while (pkgIterator.hasNext()) {
			entPkg = pkgIterator.next();
			pkg = pkg.locatePackage(StringUtils.defaultIfEmpty(entPkg.valueOf("@name"), entPkg.valueOf("@id")));
		}
		return pkg;

	}

	/**
	 * With no selection every element is accepted; otherwise only members of selectedElements are.
	 */
	protected boolean acceptElement(IMFElement element) {
		if (selectedElements != null && !selectedElements.contains(element)) {
			return false;
		}
		return true;
	}

	/**
	 * Adds an OUT entity for a model class with no valid mapping, together with its table or view
	 * name, its generalization and its attributes. A class flagged as a view is exported only if
	 * its metadata, local or from the database, holds an SQLDefinition; otherwise nothing is
	 * added.
	 */
	protected void addOutgoingEntity(IDomainClass modelEntity) throws DBSyncException {
		if ("true".equals(modelEntity.valueOf("@db:isView"))) {
			Element table = getTableMetaData(getQualifiedTableName(modelEntity));
			if (table == null || table.selectSingleNode("SQLDefinition") == null) {
				return;
			}
		}
		boolean derived = DBSyncHelper.isDerived(modelEntity);
		// The entity is placed in the sync model package that mirrors its model package, or with
		// no package when the class has none.
		Entity syncEntity = syncModel.addEntity(getEntityPackage(modelEntity), Status.OUT);

		syncEntity.setId(modelEntity.valueOf("@id"));
		syncEntity.setModelName(DBSyncHelper.getNameOrId(modelEntity));
		if (!ignoreSchema) {
			syncEntity.setSchema(syncModel.getDefaultSchema());
		}
		// Derived classes get a generated view name; others get a table name. Both calls reserve
		// the name in exportedNames.
		if (derived) {
			syncEntity.setDerived(true);
			syncEntity.setTable(getCandidateViewName(modelEntity));
		} else {
			syncEntity.setTable(getCandidateTableName(modelEntity));
		}
		// The mapping can be edited only when the model fixes neither a schema nor a table.
		syncEntity.setMappingEditable(StringUtils.isBlank(modelEntity.valueOf("@db:schema"))
				&& StringUtils.isBlank(modelEntity.valueOf("@db:table")));
		// A generalization is added when the superclass is either unmapped (and so exported as
		// well) or mapped to a table that exists. It is hidden. Non-derived entities take their
		// key attributes as join columns that create FK columns, plus a foreign key unless the
		// superclass is view-based. Derived entities record dependencies instead.
		if (modelEntity.getSuperDomainClass() != null) {
			IDomainClass superEntity = modelEntity.getGeneralization().getSuperDomainClass();
			if (!DBSyncHelper.isMappingValid(superEntity) || isValidMapping(superEntity)) {
				Generalization gen = syncEntity.addGeneralization(superEntity.valueOf("@id"), Status.OUT);
				gen.setHidden(true);
				if (!derived) {
					for (IAttribute keyAttr : DomainClassHelper.getKeyAttributes(modelEntity)) {
						gen.addJoinColumn(keyAttr.valueOf("@id"), true);
					}
					if (!DBSyncHelper.isViewBased(superEntity)) {
						gen.addForeignKey();
					}
				} else {
					try {
						DBSyncHelper.addDependencies(modelEntity, syncEntity);
					} catch (Exception e) {
					}
				}
			}
		}
		// setSQLDefinition needs the table name set above, because it reads the qualified table
		// from the node.
		if (!derived) {
			setSQLDefinition(syncEntity);
			ITable tableMetaData = (ITable) dbMetadataMap.get(syncEntity.getQualifiedTable().toUpperCase());
			boolean isView = "true".equals(modelEntity.valueOf("@db:isView"))
					|| (tableMetaData != null && tableMetaData.valueOf("@type").equals("VIEW"));
			syncEntity.setView(isView);
		}
		// Errors from a single attribute are rethrown with that attribute's name and id, so the
		// failing attribute can be found.
		List<IAttribute> attributes = new ArrayList<IAttribute>(modelEntity.getAttributeList());
		for (IAttribute attr : attributes) {
			try {
				addOutgoingAttribute(attr, syncEntity);
			} catch (Exception e) {
				throw new DBSyncException("Unable to compute column for attribute: " + attr.valueOf("@name") + "["
						+ attr.valueOf("@id") + "]", e);
			}
		}
		// Registered only after all attributes are added. addJoinColumns looks entities up here
		// during the association loop, which runs after every entity has been processed.
		outgoingEntities.put(modelEntity.valueOf("@id"), syncEntity);
	}

	/**
	 * Adds an OUT attribute to syncEntity with a generated or explicit column name and SQL type.
	 * Simple derived attributes, and attributes whose column is already mapped, add nothing.
	 * Derived attributes get a view name and dependencies but no column or type.
	 */
	protected void addOutgoingAttribute(final IAttribute modelAttribute, Entity syncEntity) throws DBSyncException {
		if (DomainModelHelper.isSimpleDerived(modelAttribute)) {
			return;
		}
		if (DBSyncHelper.isColumnAlreadyMapped(modelAttribute)) {
			return;
		}
		boolean derived = DBSyncHelper.isDerived(modelAttribute);
		// The entity's table name keys exportedNames, so the column names generated for one table
		// stay unique within it.
		String table = syncEntity.getTable();
		Attribute attribute = syncEntity.addAttribute(Status.OUT);
		attribute.setId(modelAttribute.valueOf("@id"));
		attribute.setModelName(DBSyncHelper.getNameOrId(modelAttribute));
		attribute.setDerived(derived);
		attribute.setMappingEditable(StringUtils.isBlank(modelAttribute.valueOf("@db:column")));
		if (derived) {
			if (!ignoreSchema) {
				attribute.setSchema(syncModel.getDefaultSchema());
			}
			attribute.setTable(getCandidateViewName(modelAttribute));
			try {
				DBSyncHelper.addDependencies(modelAttribute, attribute);
			} catch (Exception e) {
			}
			return;
		}
		String webmlType = modelAttribute.valueOf("@type");
		boolean blobType = webmlType.equals(DomainModelHelper.AttributeType.BLOB.getName());
		boolean booleanType = webmlType.equals(DomainModelHelper.AttributeType.BOOLEAN.getName());
		// Blobs get a "string" type for the main column, and the blob column's size is taken
		// separately below. A boolean with both true and false values set is stored as a string;
		// every other type maps directly through the dialect.
		TypeInfo typeInfo = null;
		if (blobType) {
			typeInfo = TypeInfo.get("string", syncModel.getDialect());
		} else if (booleanType) {
			if (!StringUtils.isBlank(modelAttribute.valueOf("@db:trueValue"))
					&& !StringUtils.isBlank(modelAttribute.valueOf("@db:falseValue"))) {
				typeInfo = TypeInfo.get("string", syncModel.getDialect());
			} else {
				typeInfo = TypeInfo.get(webmlType, syncModel.getDialect());
			}
		} else {
			typeInfo = TypeInfo.get(webmlType, syncModel.getDialect());
		}
		attribute.setColumn(getCandidateColumnName(modelAttribute, "db:column", null, table));
		attribute.setKey("true".equals(modelAttribute.valueOf("@key")));
		attribute.setWebmlType(webmlType);
		attribute.setSqlType(typeInfo.sqlType);
		attribute.setSize(typeInfo.size);
		attribute.setScale(typeInfo.scale);
		attribute.setPrecision(typeInfo.precision);
		// "@db:columnSize" holds "size" or "size,scale". For "10,2" the size becomes 10 and the
		// scale 2. For "10" only the size changes. A value that is not a number or not positive,
		// such as "abc" or "0", leaves the dialect's values in place, and a scale is read only
		// when there are exactly two parts.
		String[] colSize = StringUtils.split(modelAttribute.valueOf("@db:columnSize"), ",");
		int customSize = (!ArrayUtils.isEmpty(colSize)) ? NumberUtils.toInt(colSize[0], -1) : -1;
		if (customSize > 0) {
			attribute.setSize(customSize);
			int customScale = (colSize.length == 2) ? NumberUtils.toInt(colSize[1], -1) : -1;
			if (customScale > 0) {
				attribute.setScale(customScale);
			}
		}
		// Blobs default to the "file" storage type. The blob column gets a candidate name built
		// from the attribute name plus "BLOB", and its size comes from the blob type itself.
		if (blobType) {
			String storageType = StringUtils.defaultIfEmpty(modelAttribute.valueOf("@storageType"), "file");
			attribute.setBlobStorageType(storageType);
			String blobColumn = getCandidateColumnName(modelAttribute, "db:blobColumn", "BLOB", table);
			attribute.setBlobColumn(blobColumn);
			TypeInfo blobTypeInfo = TypeInfo.get(webmlType, syncModel.getDialect());
			attribute.setBlobSize(blobTypeInfo.size);
		}
		// The generator is looked up by its upper-cased name. The sequence check compares the raw
		// attribute value, and a blank sequence name is replaced with a generated one.
		String idGenerator = modelAttribute.valueOf("@db:idGenerator");
		if (!StringUtils.isBlank(idGenerator)) {
			attribute.setIdGenerator(DomainModelHelper.IDGenerator.valueOf(idGenerator.toUpperCase()));
			if (DomainModelHelper.IDGenerator.SEQUENCE.value.equals(idGenerator)) {
				String sequenceName = modelAttribute.valueOf("@db:sequenceName");
				if (StringUtils.isBlank(sequenceName)) {
					sequenceName = getCandidateSequeceName(modelAttribute);
				}
				attribute.setSequenceName(sequenceName);
			}
		}
		// An attribute stored in another table takes that schema and table. setSQLDefinition then
		// copies the view SQL, or for a plain table links a ghost entity, and the attribute is
		// marked as a view.
		if (!StringUtils.isBlank(modelAttribute.valueOf("@db:table"))) {
			attribute.setSchema(modelAttribute.valueOf("@db:schema"));
			attribute.setTable(fixCase(modelAttribute.valueOf("@db:table")));
			setSQLDefinition(attribute);
			attribute.setView(true);
		}
		// Attributes whose id is in the default indexed set also get an index.
		if (Constants.DEFAULT_INDEXED_ATTRIBUTES.contains(modelAttribute.valueOf("@id"))) {
			attribute.addIndex();
		}

	}

	/**
	 * Adds an OUT relationship for an unmapped association, together with its join columns, and
	 * foreign keys and indexes unless it is a view. It adds nothing when a view has no
	 * SQLDefinition, when an endpoint is mapped to a missing table, or when both endpoints are
	 * mapped but not to the same database.
	 */
	protected void addOutgoingRelationship(IAssociation modelRel) throws DBSyncException {
		if ("true".equals(modelRel.valueOf("@db:isView"))) {
			Element table = getTableMetaData(getQualifiedTableName(modelRel));
			if (table == null || table.selectSingleNode("SQLDefinition") == null) {
				return;
			}
		}
		if (DBSyncHelper.isDerived(modelRel)) {
			addOutgoingDerivedRelationship(modelRel);
			return;
		}
		IAssociationRole role1 = modelRel.getAssociationRole1();
		IAssociationRole role2 = modelRel.getAssociationRole2();
		// Role 1 points at the target entity and role 2 at the source, so each role names the
		// entity at its far end.
		IDomainClass target = DBSyncHelper.getTargetEntity(role1);
		IDomainClass source = DBSyncHelper.getTargetEntity(role2);
		boolean sourceMapped = DBSyncHelper.isMappingValid(source);
		boolean targetMapped = DBSyncHelper.isMappingValid(target);
		if ((sourceMapped && !isValidMapping(source)) || (targetMapped && !isValidMapping(target))) {
			return;
		}
		if (sourceMapped && targetMapped) {
			IDatabase sourceDB = DomainModelHelper.getMappingDatabase(source);
			IDatabase targetDB = DomainModelHelper.getMappingDatabase(target);
			if (sourceDB == null || targetDB == null || sourceDB != targetDB) {
				return;
			}
		}
		String card1 = role1.valueOf("@maxCard");
		String card2 = role2.valueOf("@maxCard");
		// When the cardinalities differ, the entity selected by card1 (the source if card1 is "1",
		// otherwise the target) must not be view-based; if it is, nothing is exported.
		if (!card1.equals(card2)) {
			IDomainClass entityRel = ("1".equals(card1)) ? source : target;
			if (DBSyncHelper.isViewBased(entityRel)) {
				return;
			}
		}

		Relationship syncRel = syncModel.addRelationship(source.valueOf("@id"), target.valueOf("@id"), Status.OUT);
		syncRel.setId(modelRel.valueOf("@id"));
		syncRel.setModelName(DBSyncHelper.getNameOrId(modelRel));
		RelationshipRole syncRole1 = syncRel.getRole1();
		syncRole1.setId(role1.valueOf("@id"));
		syncRole1.setModelName(role1.valueOf("@name"));
		syncRole1.setCardinality(Cardinality.get(card1));
		RelationshipRole syncRole2 = syncRel.getRole2();
		syncRole2.setId(role2.valueOf("@id"));
		syncRole2.setModelName(role2.valueOf("@name"));
		syncRole2.setCardinality(Cardinality.get(card2));
		boolean role1FK = false;
		boolean role1Index = false;
		boolean role2FK = false;
		boolean role2Index = false;
		try {
			// For a 1:N or 1:1 association, role 1 becomes primary and creates FK columns when
			// card2 is "1", the target is not view-based and the target lacks the soft one-to-one
			// property. Otherwise role 2 does. For example, card1 "N" with card2 "1" makes role 1
			// primary, and card1 "1" with card2 "N" makes role 2 primary.
			if ("1".equals(card1) || "1".equals(card2)) {
				if ("1".equals(card2)
						&& !DBSyncHelper.isViewBased(target)
						&& target.selectSingleElement("Property[@name='useSoftOneToOneMapping' and @value='true']") == null) {
					syncRel.setPrimaryRole(syncRole1);
					addJoinColumns(syncRole1, true);
					addJoinColumns(syncRole2, false);
					role1Index = true;
					role1FK = true;
				} else {
					syncRel.setPrimaryRole(syncRole2);
					addJoinColumns(syncRole1, false);
					addJoinColumns(syncRole2, true);
					role2Index = true;
					role2FK = true;
				}
			} else {
				syncRel.setBridgeTable(true);
				syncRel.setTable(getCandidateTableName(modelRel));
				syncRel.setMappingEditable(StringUtils.isBlank(modelRel.valueOf("@db:schema"))
						&& StringUtils.isBlank(modelRel.valueOf("@db:table")));
				String sourceSchema = DBSyncHelper.isMappingValid(source) ? getSchema(source) : syncModel
						.getDefaultSchema();
				String targetSchema = DBSyncHelper.isMappingValid(target) ? getSchema(target) : syncModel
						.getDefaultSchema();
				if (!ignoreSchema) {
					if (sourceSchema.equals(targetSchema)) {
						syncRel.setSchema(sourceSchema);
					} else {
						syncRel.setSchema(syncModel.getDefaultSchema());
					}
				}
				addJoinColumns(syncRole1, true);
				addJoinColumns(syncRole2, true);
				role1Index = true;
				role1FK = true;
				role2Index = true;
				role2FK = true;
			}

			// View associations get no constraints. Indexes are dropped when the sync model does
			// not synchronize foreign key indexes, while the foreign keys themselves are still
			// added.
			if (!"true".equals(modelRel.valueOf("@db:isView"))) {
				if (!syncModel.synchronizeForeignKeyIndexes()) {
					role2Index = false;
					role1Index = false;
				}
				addForeignKeys(syncRel, role1FK, role1Index, role2FK, role2Index);
			}
		} catch (Exception e) {
			throw new DBSyncException("Unable to compute columns for relationship: "
					+ modelRel.valueOf("@name") + "[" + modelRel.valueOf("@id") + "]", e);
		}
		if ("true".equals(modelRel.valueOf("@db:isView"))) {
			setSQLDefinition(syncRel);
			syncRel.setView(true);
		}
	}

	/**
	 * True when the element's qualified table exists in the database metadata.
	 */
	private boolean isValidMapping(IMFElement element) {
		if (dbMetadataMap.get(getQualifiedTableName(element).toUpperCase()) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Adds a foreign key and/or a foreign key index to each role, as the four flags ask.
	 */
	private void addForeignKeys(Relationship syncRel, boolean role1FK, boolean role1Index, boolean role2FK,
			boolean role2Index) {
		RelationshipRole role1 = syncRel.getRole1();
		RelationshipRole role2 = syncRel.getRole2();
		if (role1FK) {
			role1.addForeignKey();
		}
		if (role1Index) {
			role1.addForeignKeyIndex();
		}
		if (role2FK) {
			role2.addForeignKey();
		}
		if (role2Index) {
			role2.addForeignKeyIndex();
		}
	}

	/**
	 * Adds join columns to a role, taking them from the first of these sources that applies. The
	 * first is the model role's explicit join columns, with their names case-fixed. Next come the
	 * key attributes of a referenced entity that has no superclass, then the model
	 * generalization's join columns of a mapped subclass, and last the generalization of the
	 * subclass's OUT entity. The last case requires addOutgoingEntity to have run for that entity.
	 * If none applies, no join column is added.
	 */
	protected void addJoinColumns(RelationshipRole syncRole, boolean createFKColumns) throws DBSyncException {
		IAssociationRole modelRelrole = (IAssociationRole) syncModel.getWebMLElementById(syncRole.getId());
		if (!modelRelrole.getJoinColumnList().isEmpty()) {
			for (IJoinColumn jc : modelRelrole.getJoinColumnList()) {
				JoinColumn joinColumn = syncRole.addJoinColumn(jc.valueOf("@attribute"), createFKColumns);
				joinColumn.setColumnName(fixCase(jc.valueOf("@name")));
			}
			return;
		}
		IDomainClass refEntity = (IDomainClass) syncModel.getWebMLElementById(syncRole.getTargetEntityId());
		if (refEntity.getSuperDomainClass() == null) {
			List<IAttribute> keyAttributes = DomainClassHelper.getKeyAttributes(refEntity);
			for (IAttribute keyAttribute : keyAttributes) {
				syncRole.addJoinColumn(keyAttribute.valueOf("@id"), createFKColumns);
			}
			return;
		}
		if (DBSyncHelper.isMappingValid(refEntity)) {
			List<IJoinColumn> jcs = refEntity.getGeneralization().getJoinColumnList();
			for (IJoinColumn jc : jcs) {
				IAttribute keyAttribute = (IAttribute) refEntity.getElementById(jc.valueOf("@attribute"));
				syncRole.addJoinColumn(keyAttribute.valueOf("@id"), createFKColumns);
			}
			return;
		}
		Entity unmappedEntity = outgoingEntities.get(refEntity.valueOf("@id"));
		Generalization gen = unmappedEntity.getGeneralization();
		if (gen != null) {
			for (JoinColumn jc : gen.getJoinColumns()) {
				IAttribute keyAttribute = (IAttribute) refEntity.getElementById(jc.getAttributeId());
				syncRole.addJoinColumn(keyAttribute.valueOf("@id"), createFKColumns);
			}
			return;
		}
	}

	/**
	 * Adds a derived association as an OUT relationship with a generated view name and copied role
	 * data. It gets no join columns or constraints, only dependencies. Its endpoints come from the
	 * association's source and target class attributes.
	 */
	protected void addOutgoingDerivedRelationship(IAssociation modelRel) {
		Relationship syncRel = syncModel.addRelationship(modelRel.valueOf("@sourceClass"),
				modelRel.valueOf("@targetClass"), Status.OUT);
		syncRel.setId(modelRel.valueOf("@id"));
		syncRel.setModelName(DBSyncHelper.getNameOrId(modelRel));
		if (!ignoreSchema) {
			syncRel.setSchema(syncModel.getDefaultSchema());
		}
		syncRel.setTable(getCandidateViewName(modelRel));
		syncRel.setDerived(true);
		syncRel.getRole1().setId(modelRel.getAssociationRole1().valueOf("@id"));
		syncRel.getRole1().setModelName(modelRel.getAssociationRole1().valueOf("@name"));
		syncRel.getRole1().setCardinality(Cardinality.get(modelRel.getAssociationRole1().valueOf("@maxCard")));
		syncRel.getRole2().setId(modelRel.getAssociationRole2().valueOf("@id"));
		syncRel.getRole2().setModelName(modelRel.getAssociationRole2().valueOf("@name"));
		syncRel.getRole2().setCardinality(Cardinality.get(modelRel.getAssociationRole2().valueOf("@maxCard")));
		try {
			DBSyncHelper.addDependencies(modelRel, syncRel);
		} catch (Exception e) {
		}
	}

	/**
	 * Adds an INOUT entity for a class whose table exists. It records the modelled columns so the
	 * table pass does not import them again, exports the attributes that are not mapped yet, and
	 * keeps the generalization. Foreign keys are added only where the database lacks them.
	 */
	protected void addMappedEntity(IDomainClass modelEntity) throws DBSyncException {
		ITable tableMetaData = (ITable) dbMetadataMap.get(getQualifiedTableName(modelEntity).toUpperCase());
		if (tableMetaData == null) {
			return;
		}
		boolean isView = tableMetaData.valueOf("@type").equals("VIEW");
		boolean derived = DBSyncHelper.isDerived(modelEntity);

		String id = modelEntity.valueOf("@id");
		Entity syncEntity = syncModel.addEntity(getEntityPackage(modelEntity), Status.INOUT);
		syncEntity.setId(id);
		syncEntity.setModelName(DBSyncHelper.getNameOrId(modelEntity));
		if (!ignoreSchema) {
			syncEntity.setSchema(getSchema(modelEntity));
		}
		// The table is taken exactly as the model stores it; no candidate name is generated for
		// mapped entities.
		syncEntity.setTable(modelEntity.valueOf("@db:table"));
		syncEntity.setDerived(derived);

		String entityQTable = getQualifiedTableName(modelEntity);
		mappedTables.add(entityQTable);
		// Registered before the attributes are processed, so every later lookup by table finds
		// this entity.
		mappedEntities.put(entityQTable.toUpperCase(), syncEntity);
		List<IAttribute> attributes = new ArrayList<IAttribute>(modelEntity.getAttributeList());
		Collections.sort(attributes, DATAMODEL_COMPARATOR);
		// The attributes are sorted key first, so this set holds the qualified columns of every
		// model key attribute before the main loop starts.
		Set<String> keyColumns = new HashSet<String>();
		for (IAttribute attr : attributes) {
			if (attr.valueOf("@key").equals("true")) {
				keyColumns.add(getQualifiedColumnName(attr).toUpperCase());
			}
		}
		// Each mapped attribute records its column in modelledColumns. When the database marks the
		// column as a primary key but the model does not, it is added as a key attribute once. A
		// secondary table joins mappedTables, and a database-stored blob's blob column also counts
		// as modelled, so neither is imported.
		for (IAttribute attr : attributes) {
			if (DBSyncHelper.isMappingValid(attr)) {
				String qColumnName = getQualifiedColumnName(attr).toUpperCase();
				modelledColumns.put(qColumnName, attr);
				IColumn column = (IColumn) dbMetadataMap.get(qColumnName);
				if (column != null && !attr.valueOf("@key").equals("true")) {
					if (column.valueOf("@primaryKey").equals("true") && !keyColumns.contains(qColumnName)) {
						keyColumns.add(qColumnName);
						syncEntity.addKeyAttribute(attr.valueOf("@id"));
					}
				}
				if (StringUtils.isNotBlank(attr.valueOf("@db:table"))) {
					String schema = ignoreSchema ? null : DomainModelHelper.getCurrentSchema(attr);
					String table = attr.valueOf("@db:table");
					table = StringUtils.isBlank(schema) ? table : (schema + "." + table);
					mappedTables.add(table);
				}
				if (attr.valueOf("@type").equals(DomainModelHelper.AttributeType.BLOB.getName())
						&& "database".equals(attr.valueOf("@storageType"))) {
					String qBlobColumn = entityQTable + "." + attr.valueOf("@db:blobColumn");
					modelledColumns.put(qBlobColumn.toUpperCase(), attr);
				}
				continue;
			}
			// On a view-backed entity, unmapped attributes are exported only when derived, because
			// a plain attribute would need a new column in the view.
			if (isView && !DBSyncHelper.isDerived(attr)) {
				continue;
			}
			try {
				addOutgoingAttribute(attr, syncEntity);
			} catch (Exception e) {
				throw new DBSyncException("Unable to compute column for attribute: " + attr.valueOf("@name")
						+ "[" + attr.valueOf("@id") + "]", e);
			}
		}
		// The generalization is copied as INOUT with the model's join columns, unless the
		// superclass is view-based. A foreign key is added only for a non-view, non-derived entity
		// whose table lacks a foreign key to the super table covering those columns.
		if (modelEntity.getSuperDomainClass() != null) {
			IDomainClass superEntity = modelEntity.getGeneralization().getSuperDomainClass();
			if (!DBSyncHelper.isViewBased(superEntity)) {
				Generalization gen = syncEntity.addGeneralization(superEntity.valueOf("@id"), Status.INOUT);
				for (IMFElement modelJoinColumn : modelEntity.getGeneralization().getJoinColumnList()) {
					JoinColumn joinColumn = gen.addJoinColumn(modelJoinColumn.valueOf("@attribute"), false);
					joinColumn.setColumnName(modelJoinColumn.valueOf("@name"));
				}
				if (!isView && !derived) {
					if (!checkGeneralizationForeignKey(modelEntity)) {
						gen.addForeignKey();
					}
				}
			}
		}
		// For associations stored in this entity's own table, the join columns are entered in
		// modelledColumns with a null value. The source entity uses role 2's columns and the
		// target role 1's. The table pass then marks these columns REMOVE instead of importing
		// them as attributes.
		List<IAssociation> rels = new ArrayList<IAssociation>(modelEntity.getIncomingAssociationList());
		rels.addAll(modelEntity.getOutgoingAssociationList());
		for (IAssociation rel : rels) {
			String relTable = getQualifiedTableName(rel);
			if (relTable.equals(entityQTable)) {
				if (modelEntity == DBSyncHelper.getSourceEntity(rel)) {
					for (IJoinColumn jc : rel.getAssociationRole2().getJoinColumnList()) {
						String qColumn = entityQTable + "." + jc.valueOf("@name");
						if (!modelledColumns.containsKey(qColumn.toUpperCase())) {
							modelledColumns.put(qColumn.toUpperCase(), null);
						}
					}
				}
				if (modelEntity == DBSyncHelper.getTargetEntity(rel)) {
					for (IJoinColumn jc : rel.getAssociationRole1().getJoinColumnList()) {
						String qColumn = entityQTable + "." + jc.valueOf("@name");
						if (!modelledColumns.containsKey(qColumn.toUpperCase())) {
							modelledColumns.put(qColumn.toUpperCase(), null);
						}
					}
				}
			}
		}
		// Unselected entities stay in mappedEntities, so foreign keys can still resolve to them,
		// but they are marked REMOVE.
		if (!acceptElement(modelEntity)) {
			syncEntity.setOperation(Operation.REMOVE);
		}
	}

	/**
	 * Creates an IN entity for an unmapped table with a "#entN" id and IN attributes for its
	 * non-FK columns. The entity name comes from the table name with the export prefix removed and
	 * "_VIEW" removed from views when the suffix is enabled. With no prefix, "ORDERS_VIEW" yields
	 * the entity name for "ORDERS". The entity is registered in unmodelledTables.
	 */
	protected void addIncomingEntity(ITable table) {
		String name = table.valueOf("@name");
		String id = "#ent" + entId++;
		Entity syncEntity = syncModel.addEntity(Status.IN);
		syncEntity.setId(id);
		String entName = name;
		if (table.valueOf("@type").equals("VIEW")) {
			syncEntity.setDerived(true);
			if (!syncModel.disableViewExportSuffix()) {
				if (entName.toUpperCase().endsWith("_VIEW")) {
					entName = StringUtils.removeEnd(entName, "_VIEW");
				}
			}
			entName = DBSyncHelper.removePrefix(entName, syncModel.getViewExportPrefix());
			entName = DBSyncHelper.toEntityName(entName);
		} else {
			entName = DBSyncHelper.removePrefix(entName, syncModel.getTableExportPrefix());
			entName = DBSyncHelper.toEntityName(entName);
		}
		syncEntity.setModelName(entName);
		if (!ignoreSchema) {
			syncEntity.setSchema(getSchema(table));
		}
		syncEntity.setTable(name);

		List<IColumn> columns = DBSyncHelper.getNonFKColumns(table, true);
		for (IColumn column : columns) {
			addIncomingAttribute(syncEntity, column);
		}
		unmodelledTables.put(getQualifiedTableName(table).toUpperCase(), syncEntity);
	}

	/**
	 * Adds an IN generalization from the table's entity to the entity of the referenced table. The
	 * source is looked up among imported tables first, the target among mapped tables first.
	 * Nothing is added when either entity is missing or both are the same entity. The join columns
	 * come from every column of the named foreign key.
	 */
	protected void addIncomingGeneralization(ITable table, String fkName) throws DBSyncException {
		String tableName = getQualifiedTableName(table).toUpperCase();
		Entity entity = unmodelledTables.get(tableName);
		if (entity == null) {
			entity = mappedEntities.get(tableName);
		}
		if (entity == null) {
			return;
		}
		List<IForeignKey> fks = DBSyncHelper.getForeignKeysByName(table, fkName);

		String refTable = DBSyncHelper.getQualifiedRefTableName(fks.get(0), syncModel).toUpperCase();
		Entity refSyncNode = mappedEntities.get(refTable);
		if (refSyncNode == null) {
			refSyncNode = unmodelledTables.get(refTable);
		}
		if (refSyncNode == null) {
			return;
		}
		if (entity.getId().equals(refSyncNode.getId())) {
			return;
		}
		Generalization generalization = entity.addGeneralization(refSyncNode.getId(), Status.IN);
		generalization.setForeignKeyName(fkName);
		addIncomingJoinColumns(generalization, fks);
	}

	/**
	 * Creates an IN attribute with a "#attN" id, taking its name and types from the column through
	 * the dialect. An auto-increment column gets the IDENTITY generator. The attribute is
	 * registered in unmodelledColumns so foreign keys that reference it can resolve.
	 */
	protected Attribute addIncomingAttribute(Entity entity, IColumn column) {
		String name = column.valueOf("@name");
		String id = "#att" + attrId;
		attrId++;
		TypeInfo typeInfo = TypeInfo.get(column, syncModel.getDialect());
		Attribute unmodelledColumn = entity.addAttribute(Status.IN);
		unmodelledColumn.setId(id);
		unmodelledColumn.setModelName(DBSyncHelper.toAttributeName(name));
		unmodelledColumn.setColumn(name);
		unmodelledColumn.setKey("true".equals(column.valueOf("@primaryKey")));
		unmodelledColumn.setWebmlType(typeInfo.webmlType);
		unmodelledColumn.setSqlType(typeInfo.sqlType);
		unmodelledColumn.setSize(typeInfo.size);
		unmodelledColumn.setScale(typeInfo.scale);
		unmodelledColumn.setPrecision(typeInfo.precision);
		if ("true".equals(column.valueOf("@autoIncrement"))) {
			unmodelledColumn.setIdGenerator(IDGenerator.IDENTITY);
		}
		unmodelledColumns.put(getQualifiedColumnName(column).toUpperCase(), unmodelledColumn);
		return unmodelledColumn;
	}

	/**
	 * Checks a mapped, non-derived association against its existing table and adds an INOUT
	 * relationship only when a foreign key or index is missing. Derived associations, tables that
	 * are missing or are views, and associations whose endpoint table is missing are skipped.
	 */
	protected void addMappedRelationship(IAssociation modelRel) {
		if (DBSyncHelper.isDerived(modelRel)) {
			return;
		}
		ITable relTable = (ITable) dbMetadataMap.get(getQualifiedTableName(modelRel).toUpperCase());
		if (relTable == null || relTable.valueOf("@type").equals("VIEW")) {
			return;
		}
		IAssociationRole role1 = modelRel.getAssociationRole1();
		IAssociationRole role2 = modelRel.getAssociationRole2();
		String card1 = role1.valueOf("@maxCard");
		String card2 = role2.valueOf("@maxCard");
		IDomainClass target = DBSyncHelper.getTargetEntity(role1);
		IDomainClass source = DBSyncHelper.getTargetEntity(role2);
		ITable targetTable = (ITable) dbMetadataMap.get(getQualifiedTableName(target).toUpperCase());
		ITable sourceTable = (ITable) dbMetadataMap.get(getQualifiedTableName(source).toUpperCase());
		boolean manyToMany = DBSyncHelper.isManyToManyRel(modelRel);
		if (sourceTable == null || targetTable == null) {
			return;
		}
		// The primary key columns of the table and each role's join column names are collected, so
		// they can be compared as sets.
		Set<String> pkColumns = new HashSet<String>();
		Set<String> role1Columns = new HashSet<String>();
		Set<String> role2Columns = new HashSet<String>();
		for (IMFElement column : relTable.getColumnList()) {
			if ("true".equals(column.valueOf("@primaryKey"))) {
				pkColumns.add(column.valueOf("@name"));
			}
		}
		for (IMFElement joinColumn : role1.getJoinColumnList()) {
			role1Columns.add(joinColumn.valueOf("@name"));
		}
		for (IMFElement joinColumn : role2.getJoinColumnList()) {
			role2Columns.add(joinColumn.valueOf("@name"));
		}
		// A role needs an index when index synchronization is on, its join columns are not exactly
		// the primary key, and the table is not flagged ignoreIndexes. An existing index over
		// exactly the same columns, split on whitespace, cancels it.
		boolean ignoreIndexes = "true".equals(relTable.valueOf("@ignoreIndexes"));
		boolean role1Index = syncModel.synchronizeForeignKeyIndexes() && !role1Columns.equals(pkColumns)
				&& !ignoreIndexes;
		boolean role2Index = syncModel.synchronizeForeignKeyIndexes() && !role2Columns.equals(pkColumns)
				&& !ignoreIndexes;
		if (syncModel.synchronizeForeignKeyIndexes()) {
			List<IIndex> relIndexes = relTable.getIndexList();
			for (IIndex relIndex : relIndexes) {
				Set<String> indexColumns = new HashSet<String>(Arrays.asList(StringUtils.split(relIndex
						.valueOf("@columns"))));
				if (role1Columns.equals(indexColumns)) {
					role1Index = false;
				}
				if (role2Columns.equals(indexColumns)) {
					role2Index = false;
				}
			}
		}
		// Local columns of existing foreign keys to the source table are removed from role 1's
		// set, and those to the target table from role 2's set. A role then needs a foreign key
		// only if columns remain that are not exactly the primary key. For example, role 1 join
		// columns {CUST_ID}, covered by a foreign key to the source table, become empty, so role 1
		// needs no foreign key.
		for (IForeignKey fk : relTable.getForeignKeyList()) {
			ITable fkRefTable = (ITable) dbMetadataMap.get(DBSyncHelper.getQualifiedRefTableName(fk, syncModel)
					.toUpperCase());
			if (sourceTable.equals(fkRefTable)) {
				role1Columns.remove(fk.valueOf("@localColumnName"));
			}
			if (targetTable.equals(fkRefTable)) {
				role2Columns.remove(fk.valueOf("@localColumnName"));
			}
		}
		boolean role1FK = !role1Columns.isEmpty() && !role1Columns.equals(pkColumns);
		boolean role2FK = !role2Columns.isEmpty() && !role2Columns.equals(pkColumns);
		if (role1FK || role2FK || role1Index || role2Index) {
			Relationship syncRel = syncModel.addRelationship(source.valueOf("@id"), target.valueOf("@id"),
					Status.INOUT);
			syncRel.setId(modelRel.valueOf("@id"));
			syncRel.setModelName(DBSyncHelper.getNameOrId(modelRel));
			syncRel.setBridgeTable(manyToMany);
			RelationshipRole syncRole1 = syncRel.getRole1();
			syncRole1.setId(role1.valueOf("@id"));
			syncRole1.setModelName(role1.valueOf("@name"));
			syncRole1.setCardinality(Cardinality.get(card1));
			RelationshipRole syncRole2 = syncRel.getRole2();
			syncRole2.setId(role2.valueOf("@id"));
			syncRole2.setModelName(role2.valueOf("@name"));
			syncRole2.setCardinality(Cardinality.get(card2));
			// Role 1 is primary when the association is stored in the source table, role 2
			// otherwise. Both ITable objects come from dbMetadataMap, so comparing references is
			// enough.
			if (!manyToMany) {
				syncRel.setPrimaryRole((relTable == sourceTable ? syncRole1 : syncRole2));
			}
			if (!ignoreSchema) {
				syncRel.setSchema(DomainModelHelper.getCurrentSchema(modelRel));
			}
			syncRel.setTable(DomainModelHelper.getCurrentTable(modelRel));
			for (IMFElement modelJoinColumn : role1.getJoinColumnList()) {
				JoinColumn joinColumn = syncRole1.addJoinColumn(modelJoinColumn.valueOf("@attribute"), false);
				joinColumn.setColumnName(modelJoinColumn.valueOf("@name"));
			}
			for (IMFElement modelJoinColumn : role2.getJoinColumnList()) {
				JoinColumn joinColumn = syncRole2.addJoinColumn(modelJoinColumn.valueOf("@attribute"), false);
				joinColumn.setColumnName(modelJoinColumn.valueOf("@name"));
			}
			addForeignKeys(syncRel, role1FK, role1Index, role2FK, role2Index);
		}
	}

	/**
	 * Adds an IN N:N relationship for a bridge table. Each foreign key's referenced table is
	 * resolved to a mapped entity or else an imported one, and nothing is added if either cannot
	 * be found. The relationship id number is taken even in that case. Both roles are MANY, their
	 * names are made unique by getRoleName, and their join columns come from the foreign keys.
	 */
	protected void addIncomingNNRelationship(ITable table, String sourceFKName, String targetFKName)
			throws DBSyncException {
		String id = "#rel" + relId;
		relId++;
		List<IForeignKey> sourceFKs = DBSyncHelper.getForeignKeysByName(table, sourceFKName);
		List<IForeignKey> targetFKs = DBSyncHelper.getForeignKeysByName(table, targetFKName);
		String sourceTable = DBSyncHelper.getQualifiedRefTableName(sourceFKs.get(0), syncModel);
		String targetTable = DBSyncHelper.getQualifiedRefTableName(targetFKs.get(0), syncModel);
		String sourceName = null;
		String targetName = null;
		String sourceEntityId = null;
		String targetEntityId = null;
		if (mappedEntities.containsKey(sourceTable.toUpperCase())) {
			Entity modelledTable = mappedEntities.get(sourceTable.toUpperCase());
			sourceEntityId = modelledTable.getId();
			sourceName = modelledTable.getModelName();
		} else {
			if (!unmodelledTables.containsKey(sourceTable.toUpperCase())) {
				return;
			}
			Entity unmodelledTable = unmodelledTables.get(sourceTable.toUpperCase());
			sourceEntityId = unmodelledTable.getId();
			sourceName = unmodelledTable.getModelName();
		}
		if (mappedEntities.containsKey(targetTable.toUpperCase())) {
			Entity modelledTable = mappedEntities.get(targetTable.toUpperCase());
			targetEntityId = modelledTable.getId();
			targetName = modelledTable.getModelName();
		} else {
			if (!unmodelledTables.containsKey(targetTable.toUpperCase())) {
				return;
			}
			Entity unmodelledTable = unmodelledTables.get(targetTable.toUpperCase());
			targetEntityId = unmodelledTable.getId();
			targetName = unmodelledTable.getModelName();
		}
		Relationship syncRel = syncModel.addRelationship(sourceEntityId, targetEntityId, Status.IN);
		syncRel.setId(id);
		if (!ignoreSchema) {
			syncRel.setSchema(getSchema(table));
		}
		syncRel.setTable(table.valueOf("@name"));
		syncRel.setSourceTable(sourceTable);
		syncRel.setTargetTable(targetTable);
		syncRel.setBridgeTable(true);
		syncRel.setModelName(DBSyncHelper.toEntityName(sourceName + "_" + targetName));
		RelationshipRole role1 = syncRel.getRole1();
		role1.setId("#role" + roleId++);
		role1.setCardinality(Cardinality.MANY);
		RelationshipRole role2 = syncRel.getRole2();
		role2.setId("#role" + roleId++);
		role2.setCardinality(Cardinality.MANY);
		String directName = DBSyncHelper.toEntityName(sourceName + "_To_" + targetName);
		String inverseName = DBSyncHelper.toEntityName(targetName + "_To_" + sourceName);
		role1.setModelName(getRoleName(syncRel, directName));
		role2.setModelName(getRoleName(syncRel, inverseName));
		addIncomingJoinColumns(role1, sourceFKs);
		addIncomingJoinColumns(role2, targetFKs);
	}

	/**
	 * Adds an IN 1:N relationship for a foreign key. The table holding the foreign key is the
	 * source and the referenced table the target, each resolved to a mapped or else an imported
	 * entity; nothing is added if either is missing. Role 1 is ONE and joins on the source's key
	 * attributes. Role 2 is MANY and joins on the foreign key columns.
	 */
	protected void addIncomingRelationship(ITable table, String fkName) throws DBSyncException {
		List<IForeignKey> fks = DBSyncHelper.getForeignKeysByName(table, fkName);
		String qTableName = getQualifiedTableName(table).toUpperCase();
		String targetTable = DBSyncHelper.getQualifiedRefTableName(fks.get(0), syncModel);
		String id = "#rel" + relId;
		relId++;
		String sourceName = null;
		String targetName = null;
		String sourceEntityId = null;
		String targetEntityId = null;
		if (mappedEntities.containsKey(qTableName)) {
			Entity modelledTable = mappedEntities.get(qTableName);
			sourceEntityId = modelledTable.getId();
			sourceName = modelledTable.getModelName();
		} else {
			if (!unmodelledTables.containsKey(qTableName)) {
				return;
			}
			Entity unmodelledTable = unmodelledTables.get(qTableName);
			sourceEntityId = unmodelledTable.getId();
			sourceName = unmodelledTable.getModelName();
		}
		if (mappedEntities.containsKey(targetTable.toUpperCase())) {
			Entity modelledTable = mappedEntities.get(targetTable.toUpperCase());
			targetEntityId = modelledTable.getId();
			targetName = modelledTable.getModelName();
		} else {
			if (!unmodelledTables.containsKey(targetTable.toUpperCase())) {
				return;
			}
			Entity unmodelledTable = unmodelledTables.get(targetTable.toUpperCase());
			targetEntityId = unmodelledTable.getId();
			targetName = unmodelledTable.getModelName();
		}
		Relationship syncRel = syncModel.addRelationship(sourceEntityId, targetEntityId, Status.IN);
		syncRel.setId(id);
		if (!ignoreSchema) {
			syncRel.setSchema(getSchema(table));
		}
		syncRel.setTable(table.valueOf("@name"));
		syncRel.setTargetTable(targetTable);
		syncRel.setBridgeTable(false);
		syncRel.setModelName(DBSyncHelper.toEntityName(sourceName + "_" + targetName));
		RelationshipRole role1 = syncRel.getRole1();
		role1.setId("#role" + roleId++);
		role1.setCardinality(Cardinality.ONE);
		RelationshipRole role2 = syncRel.getRole2();
		role2.setId("#role" + roleId++);
		role2.setCardinality(Cardinality.MANY);
		String directName = DBSyncHelper.toEntityName(sourceName + "_To_" + targetName);
		String inverseName = DBSyncHelper.toEntityName(targetName + "_To_" + sourceName);
		role1.setModelName(getRoleName(syncRel, directName));
		role2.setModelName(getRoleName(syncRel, inverseName));
		// A mapped source uses its model key attributes and their "@db:column". An imported source
		// uses its IN attributes flagged as key.
		Entity syncNode = mappedEntities.get(qTableName);
		if (syncNode != null) {
			IDomainClass entity = (IDomainClass) table.getElementById(syncNode.getId());
			List<IAttribute> attrs = DomainClassHelper.getKeyAttributes(entity);
			for (IAttribute attr : attrs) {
				role1.addJoinColumn(attr.valueOf("@id"), false).setColumnName(attr.valueOf("@db:column"));
			}
		} else {
			Entity unmodelledTable = unmodelledTables.get(qTableName);
			for (Attribute attr : unmodelledTable.getAttributes()) {
				if (attr.isKey() && Status.IN == attr.getStatus()) {
					role1.addJoinColumn(attr.getId(), false).setColumnName(attr.getColumn());
				}
			}
		}
		addIncomingJoinColumns(role2, fks);
	}

	/**
	 * Returns roleName unchanged, or with "_2", "_3" and so on, until it differs from every role
	 * name of the relationships between the same two entities, including the one being named. For
	 * a self-reference on A, both roles start as "A_To_A", so role 2 becomes "A_To_A_2".
	 */
	private String getRoleName(Relationship rel, String roleName) {
		Set<String> rolesNames = new HashSet<String>();
		for (Relationship rel2 : syncModel.getRelationships(rel.getSourceEntityId(), rel.getTargetEntityId())) {
			rolesNames.add(StringUtils.defaultString(rel2.getRole1().getModelName()));
			rolesNames.add(StringUtils.defaultString(rel2.getRole2().getModelName()));
		}
		String newRoleName = roleName;
		int index = 2;
		while (rolesNames.contains(newRoleName)) {
			newRoleName = roleName + "_" + index;
			index++;
		}
		return newRoleName;
	}

	/**
	 * Adds one join column per foreign key column to a role or a generalization. The key attribute
	 * is found by the referenced column: a modelled attribute first, otherwise an IN attribute. If
	 * neither exists, a DBSyncException is thrown. The join column is named after the local
	 * foreign key column.
	 */
	protected void addIncomingJoinColumns(SyncNode node, List<IForeignKey> fks) throws DBSyncException {
		for (IForeignKey fk : fks) {
			String keyAttrebuteId = null;
			String qRefColumn = DBSyncHelper.getQualifiedRefColumnName(fk, syncModel);
			IAttribute attribute = modelledColumns.get(qRefColumn.toUpperCase());
			if (attribute != null) {
				keyAttrebuteId = attribute.valueOf("@id");
			} else {
				Attribute syncAttribute = unmodelledColumns.get(qRefColumn.toUpperCase());
				if (syncAttribute == null) {
					throw new DBSyncException("Unable to set the join column attribute for the foreign key: "
							+ fk);
				}
				keyAttrebuteId = syncAttribute.getId();
			}
			JoinColumn jc = null;
			if (node instanceof RelationshipRole) {
				jc = ((RelationshipRole) node).addJoinColumn(keyAttrebuteId, false);
			} else if (node instanceof Generalization) {
				jc = ((Generalization) node).addJoinColumn(keyAttrebuteId, false);
			}
			jc.setColumnName(fk.valueOf("@localColumnName"));
		}
	}

	/**
	 * True when the foreign key's local columns include every primary key column. A table without
	 * a primary key gives false. With primary key {ID} and a foreign key on {ID} this is true;
	 * with primary key {ID, TYPE} and a foreign key on {ID} it is false.
	 */
	private boolean isGeneralizationFK(ITable table, String fkName) {
		List<IColumn> keyColumns = table.selectElements("temp:Column[@primaryKey='true']");
		if (keyColumns.isEmpty()) {
			return false;
		}
		Set<String> keys = new HashSet<String>();
		for (IColumn kc : keyColumns) {
			keys.add(kc.valueOf("@name"));
		}
		List<IForeignKey> fks = DBSyncHelper.getForeignKeysByName(table, fkName);
		for (IForeignKey fk : fks) {
			keys.remove(fk.valueOf("@localColumnName"));
		}
		return keys.isEmpty();
	}

	/**
	 * True only when a mapped association uses this foreign key and both its roles have a maximum
	 * cardinality of "1".
	 */
	private boolean isUsedAsOneToOne(ITable table, String fkName) {
		IAssociation rel = getRelationshipByForeignKey(table, fkName);
		if (rel == null) {
			return false;
		}
		String role1MaxCard = rel.getAssociationRole1().valueOf("@maxCard");
		String role2MaxCard = rel.getAssociationRole2().valueOf("@maxCard");
		if ("1".equals(role1MaxCard) && "1".equals(role2MaxCard)) {
			return true;
		}
		return false;
	}

	/**
	 * True when the table's mapped class has a generalization whose super table is the foreign
	 * key's target, and every local column of the foreign key is one of the generalization's join
	 * column names.
	 */
	protected boolean isGeneralizationModelled(ITable table, String fkName) {
		String tableName = getQualifiedTableName(table).toUpperCase();
		Entity mappedEntity = mappedEntities.get(tableName);
		if (mappedEntity == null) {
			return false;
		}
		IDomainClass entity = (IDomainClass) table.getElementById(mappedEntity.getId());
		IGeneralization gen = entity.getGeneralization();
		if (gen == null) {
			return false;
		}
		List<IForeignKey> fks = DBSyncHelper.getForeignKeysByName(table, fkName);
		String refTable = DBSyncHelper.getQualifiedRefTableName(fks.get(0), syncModel).toUpperCase();
		String superTable = getQualifiedTableName(entity.getGeneralization().getSuperDomainClass()).toUpperCase();
		if (!refTable.equals(superTable)) {
			return false;
		}
		List<IJoinColumn> jcs = gen.getJoinColumnList();
		Set<String> refColumns = new HashSet<String>();
		for (IForeignKey fk : fks) {
			refColumns.add(fk.valueOf("@localColumnName"));
		}
		for (IJoinColumn jc : jcs) {
			refColumns.remove(jc.valueOf("@name"));
		}
		return refColumns.isEmpty();
	}

	/**
	 * Finds the mapped association that this foreign key stands for. Both the table and the
	 * referenced table must be mapped. The search covers the referenced class's associations
	 * stored in this table and returns the first one whose join column names cover all local
	 * columns of the foreign key. The class uses role 2's columns as target and role 1's as
	 * source. It returns null when there is no such association.
	 */
	protected IAssociation getRelationshipByForeignKey(ITable table, String fkName) {
		String qTableName = getQualifiedTableName(table).toUpperCase();
		if (!mappedEntities.containsKey(qTableName)) {
			return null;
		}
		List<IForeignKey> fks = DBSyncHelper.getForeignKeysByName(table, fkName);
		String refTable = DBSyncHelper.getQualifiedRefTableName(fks.get(0), syncModel).toUpperCase();
		Entity modelledTable = mappedEntities.get(refTable);
		if (modelledTable == null) {
			return null;
		}
		IDomainClass entity = (IDomainClass) table.getElementById(modelledTable.getId());
		List<IAssociation> rels = entity.getOutgoingAssociationList();
		rels.addAll(entity.getIncomingAssociationList());
		if (rels.isEmpty()) {
			return null;
		}
		Set<String> relColumns = new HashSet<String>();
		for (IForeignKey fk : fks) {
			relColumns.add(fk.valueOf("@localColumnName"));
		}
		for (IAssociation rel : rels) {
			if (!qTableName.equalsIgnoreCase(getQualifiedTableName(rel))) {
				continue;
			}
			Set<String> temp = new HashSet<String>();
			temp.addAll(relColumns);
			List<IJoinColumn> jcs = new ArrayList<IJoinColumn>();
			if (entity == DBSyncHelper.getTargetEntity(rel)) {
				jcs.addAll(rel.getAssociationRole2().getJoinColumnList());
			}
			if (entity == DBSyncHelper.getSourceEntity(rel)) {
				jcs.addAll(rel.getAssociationRole1().getJoinColumnList());
			}
			for (IJoinColumn jc : jcs) {
				temp.remove(jc.valueOf("@name"));
			}
			if (temp.isEmpty()) {
				return rel;
			}
		}
		return null;
	}

	/**
	 * Returns "schema.table", or the bare table name when the schema is blank or ignored. A column
	 * resolves to its parent table. Metadata tables use their name; model elements use their
	 * current mapped table.
	 */
	protected String getQualifiedTableName(IMFElement element) {
		String schema = ignoreSchema ? null : getSchema(element);
		String table = "";
		if (element instanceof IColumn) {
			element = element.getParentElement();
		}
		if (element instanceof ITable) {
			table = ((ITable) element).valueOf("@name");

		} else {
			table = DomainModelHelper.getCurrentTable(element);
		}
		if (StringUtils.isBlank(schema)) {
			return table;
		}
		return schema + "." + table;
	}

	protected String getQualifiedColumnName(IMFElement element) {
		String tableName = getQualifiedTableName(element.getParentElement());
		String column = "";
		if (element instanceof IAttribute) {
			column = ((IAttribute) element).valueOf("@db:column");
		} else if (element instanceof IColumn) {
			column = ((IColumn) element).valueOf("@name");
		}
		return tableName + "." + column;
	}

	protected String getSchema(IMFElement element) {
		if (ignoreSchema) {
			return "";
		}
		String schema = "";
		if (element instanceof IColumn) {
			element = element.getParentElement();
		}
		if (element instanceof ITable) {
			schema = element.valueOf("@schema");
		} else {
			schema = DomainModelHelper.getCurrentSchema(element);
			if (StringUtils.isBlank(schema)) {
				String table = element.valueOf("@db:table");
				Map<String, Object> vars = new HashMap<String, Object>();
				vars.put("t", table);
				IMFElement tableElement = syncModel.getDatabaseMetaData().selectSingleElement(
						"temp:Table[@name=$t]", vars);
				if (tableElement != null) {
					schema = tableElement.valueOf("@schema");
				}
			}
		}
		return schema;
	}

	/**
	 * True when the entity's generalization has join columns and the database already has foreign
	 * keys to the super table whose local columns cover all of them. It is false when there are no
	 * join columns or the table has no foreign keys. addMappedEntity adds a generalization foreign
	 * key only when this is false.
	 */
	protected boolean checkGeneralizationForeignKey(IDomainClass entity) {
		IGeneralization gen = entity.getGeneralization();
		IDomainClass superEntity = entity.getGeneralization().getSuperDomainClass();
		List<IJoinColumn> jcs = gen.getJoinColumnList();
		if (!jcs.isEmpty()) {
			ITable table = (ITable) dbMetadataMap.get(getQualifiedTableName(entity).toUpperCase());
			String superTable = getQualifiedTableName(superEntity).toUpperCase();
			String[] fkNames = DBSyncHelper.getForeignKeyNames(table);
			if (fkNames.length == 0) {
				return false;
			}
			Set<String> jcColumns = new HashSet<String>();
			for (IJoinColumn jc : jcs) {
				jcColumns.add(jc.valueOf("@name"));
			}
			for (String fkName : fkNames) {
				List<IForeignKey> fks = DBSyncHelper.getForeignKeysByName(table, fkName);
				for (IForeignKey fk : fks) {
					String refTable = DBSyncHelper.getQualifiedRefTableName(fk, syncModel).toUpperCase();
					if (refTable.equals(superTable)) {
						jcColumns.remove(fk.valueOf("@localColumnName"));
					}
				}
			}
			return jcColumns.isEmpty();
		}
		return false;
	}

	/**
	 * Blank names are returned unchanged; any other name follows the sync model's upper or lower
	 * case style.
	 */
	protected String fixCase(String name) {
		if (StringUtils.isBlank(name)) {
			return name;
		}
		return syncModel.isUpperCaseStyle() ? name.toUpperCase() : name.toLowerCase();
	}

	protected String getCandidateTableName(IMFElement element) {
		String name = element.valueOf("@db:table");
		if (StringUtils.isBlank(name)) {
			name = syncModel.getTableExportPrefix() + DBSyncHelper.getNameOrId(element);
			Set<String> tableNames = new HashSet<String>();
			tableNames.addAll(exportedNames.keySet());
			tableNames.addAll(syncModel.getDatabaseNames());
			name = DBSyncHelper.getValidDBElementName(name, tableNames, syncModel.isUpperCaseStyle(), syncModel
					.getDatabaseType().getNameMaxLength());
		} else {
			name = fixCase(name);
		}
		exportedNames.put(name.toUpperCase(), new HashSet<String>());
		return name;
	}

	protected String getCandidateViewName(IMFElement element) {
		String name = element.valueOf("@db:table");
		if (StringUtils.isBlank(name)) {
			if (element instanceof IAssociation) {
				name = DBSyncHelper.getNameOrId(DomainModelHelper.getDerivedRole((IAssociation) element));
			} else if (element instanceof IAttribute) {
				name = DBSyncHelper.getNameOrId(element.getParentElement()) + "_" + element.valueOf("@name");
			} else if (element instanceof IDomainClass) {
				name = DBSyncHelper.getNameOrId(element);
			}
			name = syncModel.getViewExportPrefix() + name;
			if (!syncModel.disableViewExportSuffix()) {
				name += "_VIEW";
			}
			name = DBSyncHelper.getValidDBElementName(name, exportedNames.keySet(), syncModel
					.isUpperCaseStyle(), syncModel.getDatabaseType().getNameMaxLength());
		} else {
			name = fixCase(name);
		}
		exportedNames.put(name.toUpperCase(), new HashSet<String>());
		return name;
	}

	/**
	 * Builds "SEQ_<entity>_<attribute>" from the parent's and the attribute's names and makes it
	 * unique against database names within the constraint name length limit. The name is
	 * registered in exportedNames with a null column set.
	 */
	private String getCandidateSequeceName(IAttribute attribute) {
		String name = attribute.valueOf("@db:sequenceName");
		if (StringUtils.isBlank(name)) {
			name = "SEQ_" + attribute.valueOf("../@name") + "_" + attribute.valueOf("@name");
			name = DBSyncHelper.getValidDBElementName(name, syncModel.getDatabaseNames(), syncModel
					.isUpperCaseStyle(), syncModel.getDatabaseType().getConstraintNameMaxLength());
		} else {
			name = fixCase(name);
		}
		exportedNames.put(name.toUpperCase(), null);
		return name;
	}

	/**
	 * Returns a column name for the attribute that is unique in tableName. An explicit name is
	 * only case-fixed. A generated name (name or id plus the optional suffix) must avoid columns
	 * already exported for the table, the table's existing columns and the system columns. Every
	 * result is added to the table's set in exportedNames.
	 */
	protected String getCandidateColumnName(IAttribute attribute, String columnAttribute, String suffix,
			String tableName) throws DBSyncException {
		String name = attribute.valueOf(columnAttribute);
		Set<String> columnNames = exportedNames.get(tableName.toUpperCase());
		if (columnNames == null) {
			columnNames = new HashSet<String>();
		}
		if (StringUtils.isBlank(name)) {
			name = DBSyncHelper.getNameOrId(attribute) + StringUtils.defaultString(suffix);
			columnNames.addAll(syncModel.getTableColumns(tableName));
			columnNames.addAll(syncModel.getSystemColumns());
			name = DBSyncHelper.getValidDBElementName(name, columnNames, syncModel.isUpperCaseStyle(), syncModel
					.getDatabaseType().getNameMaxLength());
		} else {
			name = fixCase(name);
		}
		columnNames.add(name.toUpperCase());
		exportedNames.put(tableName.toUpperCase(), columnNames);
		return name;
	}

	/**
	 * Adds a JobStore node when job tables are missing. This happens only for a database job store
	 * on this very database during a full synchronization. The schema defaults to the model's
	 * default schema and the table prefix to "QRTZ_".
	 */
	protected void processJobStore(boolean partialSynchronize) {
		IWebProject webProject = syncModel.getDatabase().getWebProject();
		if (!"Database".equals(webProject.valueOf("@jobStoreType"))) {
			return;
		}
		if (!syncModel.getDatabase().valueOf("@id").equals(webProject.valueOf("@db:jobDatabase"))) {
			return;
		}
		if (partialSynchronize) {
			return;
		}
		String jobSchema = StringUtils.defaultIfEmpty(webProject.valueOf("@db:jobSchema"), syncModel
				.getDefaultSchema());
		String tablePrefix = StringUtils.defaultIfEmpty(webProject.valueOf("@db:jobTablePrefix"), "QRTZ_");
		Map<String, Object> pars = new HashMap<String, Object>();
		pars.put("schema", jobSchema);
		Set<String> allTables = new HashSet<String>();
		List<ITable> tables = syncModel.getDatabaseMetaData().getTableList();
		for (ITable table : tables) {
			allTables.add(getQualifiedTableName(table).toUpperCase());
		}
		boolean updateRequired = false;
		boolean foundExistingTables = false;
		// An existing default table marks tables as found, and also requires an update if it is
		// deprecated. A missing table requires an update unless it is deprecated. A JobStore is
		// created only when an update is required, and is flagged incomplete when some tables
		// already exist.
		for (String jobTable : DBConstants.DEFAULT_JOB_TABLES) {
			String tableName = DBSyncHelper.getQualifiedName(jobSchema, tablePrefix + jobTable).toUpperCase();
			boolean deprecatedTable = isDeprecatedQuartzTable(tableName, jobSchema, tablePrefix);
			if (dbMetadataMap.containsKey(tableName)) {
				if (deprecatedTable) {
					updateRequired = true;
				}
				foundExistingTables = true;
				continue;
			}
			if (deprecatedTable) {
				continue;
			}
			updateRequired = true;
		}
		if (!updateRequired) {
			return;
		}
		JobStore jobStore = syncModel.createJobStore();
		jobStore.setIncomplete(foundExistingTables);
		if (!ignoreSchema) {
			jobStore.setSchema(jobSchema);
		}
		jobStore.setTablePrefix(tablePrefix);
	}

	/**
	 * True when tableName equals one of the deprecated job tables qualified with the same schema
	 * and prefix, compared in upper case.
	 */
	private boolean isDeprecatedQuartzTable(String tableName, String jobSchema, String tablePrefix) {
		for (String jobTable : DBConstants.DEPRECATED_JOB_TABLES) {
			if (tableName.equals(DBSyncHelper.getQualifiedName(jobSchema, tablePrefix + jobTable).toUpperCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds a DataServices node when any default data services table is missing. This requires
	 * service classes, this database set as the data services database, and a full
	 * synchronization. The schema defaults to the model's default, the prefix to "WR_", and the
	 * node is flagged incomplete when some tables already exist.
	 */
	protected void processDataServices(boolean partialSynchronize) {
		IWebProject webProject = syncModel.getDatabase().getWebProject();
		if (webProject.getDomainModel().getDataServices() == null
				|| webProject.getDomainModel().getDataServices().getServiceClassList().isEmpty()) {
			return;
		}

		IDataServices dataServices = webProject.getDomainModel().getDataServices();

		if (!syncModel
				.getDatabase()
				.valueOf("@id")
				.equals(dataServices.valueOf("@"
						+ DataServicesClipboardHandler.DATA_SERVICES_DATABASE_PROPERTY.getAttributeName()))) {
			return;
		}
		if (partialSynchronize) {
			return;
		}
		String jobSchema = StringUtils.defaultIfEmpty(
				dataServices.valueOf("@"
						+ DataServicesClipboardHandler.DATA_SERVICES_SCHEMA_PROPERTY.getAttributeName()), syncModel
						.getDefaultSchema());
		String tablePrefix = StringUtils.defaultIfEmpty(dataServices.valueOf("@"
				+ DataServicesClipboardHandler.DATA_SERVICES_TABLE_PREFIX_PROPERTY.getAttributeName()), "WR_");
		Map<String, Object> pars = new HashMap<String, Object>();
		pars.put("schema", jobSchema);
		Set<String> allTables = new HashSet<String>();
		List<ITable> tables = syncModel.getDatabaseMetaData().getTableList();
		for (ITable table : tables) {
			allTables.add(getQualifiedTableName(table).toUpperCase());
		}
		boolean updateRequired = false;
		boolean foundExistingTables = false;
		for (String jobTable : DBConstants.DEFAULT_DATA_SERVICES_TABLES) {
			String tableName = DBSyncHelper.getQualifiedName(jobSchema, tablePrefix + jobTable).toUpperCase();

			if (dbMetadataMap.containsKey(tableName)) {
				foundExistingTables = true;
				continue;
			}

			updateRequired = true;

		}
		if (!updateRequired) {
			return;
		}
		DataServices dataServicesSync = syncModel.createDataServices();
		dataServicesSync.setIncomplete(foundExistingTables);
		if (!ignoreSchema) {
			dataServicesSync.setSchema(jobSchema);
		}
		dataServicesSync.setTablePrefix(tablePrefix);
	}

	/**
	 * Turns every selected, non-volatile, mapped class and association into an OUT node using its
	 * current mapping, with no candidate names. Every node is then marked EXPORT and the sync
	 * model is put in DDL mode with its database names cleared.
	 */
	public DBSyncModel createDDLModel() throws DBSyncException {
		for (IDomainClass entity : entities) {
			if (!acceptElement(entity)) {
				continue;
			}
			if (DomainModelHelper.isVolatile(entity)) {
				continue;
			}
			if (!DBSyncHelper.isMapped(entity)) {
				continue;
			}
			addDDLEntity(syncModel, entity);
		}
		for (IAssociation relationship : relationships) {
			if (!acceptElement(relationship)) {
				continue;
			}
			if (DomainModelHelper.isVolatile(relationship)) {
				continue;
			}
			if (!DBSyncHelper.isMapped(relationship)) {
				continue;
			}
			addDDLRelationship(syncModel, relationship);
		}
		for (SyncNode node : syncModel.getAllNodes()) {
			node.setOperation(Operation.EXPORT);
		}
		syncModel.setDDLMode(true);
		syncModel.clearDatabaseNames();
		return syncModel;
	}

	/**
	 * Adds an OUT entity from the class's current schema and table. The generalization is always
	 * copied: a non-derived class gets its model join columns and a foreign key, a derived class
	 * gets dependencies. A non-derived view with no SQL definition gets an error text that lists
	 * its join columns, so the view SQL can be written by hand.
	 */
	private void addDDLEntity(DBSyncModel syncModel, IDomainClass modelEntity) throws DBSyncException {
		boolean derived = DBSyncHelper.isDerived(modelEntity);
		Entity ddlEntity = syncModel.addEntity(Status.OUT);
		ddlEntity.setId(modelEntity.valueOf("@id"));
		ddlEntity.setModelName(DBSyncHelper.getNameOrId(modelEntity));
		if (!ignoreSchema) {
			ddlEntity.setSchema(DomainModelHelper.getCurrentSchema(modelEntity));
		}
		ddlEntity.setTable(DomainModelHelper.getCurrentTable(modelEntity));
		if (modelEntity.getSuperDomainClass() != null) {
			IDomainClass superEntity = modelEntity.getGeneralization().getSuperDomainClass();
			Generalization gen = ddlEntity.addGeneralization(superEntity.valueOf("@id"), Status.OUT);
			if (!derived) {
				for (IJoinColumn joinColumn : modelEntity.getGeneralization().getJoinColumnList()) {
					gen.addJoinColumn(joinColumn.valueOf("@attribute"), false).setColumnName(
							joinColumn.valueOf("@name"));
				}
				gen.addForeignKey();
			} else {
				ddlEntity.setDerived(true);
				try {
					DBSyncHelper.addDependencies(modelEntity, ddlEntity);
				} catch (Exception e) {
				}
			}
		}
		ITable tableMetaData = (ITable) dbMetadataMap.get(ddlEntity.getQualifiedTable().toUpperCase());
		boolean isView = "true".equals(modelEntity.valueOf("@db:isView"))
				|| (tableMetaData != null && tableMetaData.valueOf("@type").equals("VIEW"));
		if (!derived) {
			setSQLDefinition(ddlEntity);
			ddlEntity.setView(isView);
		}
		List<IAttribute> attributes = new ArrayList<IAttribute>(modelEntity.getAttributeList());
		Collections.sort(attributes, DATAMODEL_COMPARATOR);
		for (IAttribute modelAttribute : attributes) {
			addDDLAttribute(ddlEntity, modelAttribute);
		}
		// Reached only for non-derived views, because a derived entity is already flagged derived
		// at this point.
		if (!ddlEntity.isDerived() && ddlEntity.getSQLDefinition() == null && isView) {
			StringBuffer buf = new StringBuffer();
			buf.append("The view '");
			buf.append(ddlEntity.getQualifiedTable());
			buf.append("' has been manually defined and its SQL cannot be computed.\n");
			buf.append("Place here the view custom SQL code.");
			if (modelEntity.getGeneralization() != null) {
				for (IMFElement jc : modelEntity.getGeneralization().getJoinColumnList()) {
					IAttribute attribute = (IAttribute) modelEntity.getElementById(jc.valueOf("@attribute"));
					buf.append("\nJoin column (").append(DBSyncHelper.getNameAndId(attribute)).append(") = '").append(
							jc.valueOf("@name")).append("'");
				}
			}
			ddlEntity.setError(buf.toString());
		}
	}

	/**
	 * Adds an OUT attribute from the current mapping. Types come from the existing database column
	 * when there is one, and otherwise from the model type, with blobs as "string". A blob's size
	 * comes from the existing blob column or else the "blob" type. A secondary-table attribute
	 * without an SQL definition gets an error text naming its table or view type, column and join
	 * columns.
	 */
	private void addDDLAttribute(Entity syncEntity, IAttribute modelAttribute) throws DBSyncException {
		if (DomainModelHelper.isSimpleDerived(modelAttribute)) {
			return;
		}
		if (DBSyncHelper.isColumnAlreadyMapped(modelAttribute)) {
			return;
		}
		Attribute ddlAttribute = syncEntity.addAttribute(Status.OUT);
		ddlAttribute.setId(modelAttribute.valueOf("@id"));
		ddlAttribute.setModelName(DBSyncHelper.getNameOrId(modelAttribute));
		if (DBSyncHelper.isDerived(modelAttribute)) {
			ddlAttribute.setDerived(true);
			if (!ignoreSchema) {
				ddlAttribute.setSchema(DomainModelHelper.getCurrentSchema(modelAttribute));
			}
			ddlAttribute.setTable(DomainModelHelper.getCurrentTable(modelAttribute));
			try {
				DBSyncHelper.addDependencies(modelAttribute, ddlAttribute);
			} catch (Exception e) {
			}
			return;
		}
		String webmlType = modelAttribute.valueOf("@type");
		boolean blob = webmlType.equals(DomainModelHelper.AttributeType.BLOB.getName());
		String qColumnName = DBSyncHelper.getQualifiedName(syncEntity.getQualifiedTable(), modelAttribute
				.valueOf("@db:column"));
		IColumn column = (IColumn) dbMetadataMap.get(qColumnName.toUpperCase());
		Dialect dialect = syncModel.getDialect();
		ddlAttribute.setColumn(modelAttribute.valueOf("@db:column"));
		ddlAttribute.setKey("true".equals(modelAttribute.valueOf("@key")));
		TypeInfo typeInfo = (column != null) ? TypeInfo.get(column, dialect) : TypeInfo.get(
				blob ? "string" : webmlType, dialect);
		ddlAttribute.setWebmlType(webmlType);
		ddlAttribute.setSqlType(typeInfo.sqlType);
		ddlAttribute.setSize(typeInfo.size);
		ddlAttribute.setScale(typeInfo.scale);
		ddlAttribute.setPrecision(typeInfo.precision);
		if (blob) {
			String storageType = StringUtils.defaultIfEmpty(modelAttribute.valueOf("@storageType"), "file");
			ddlAttribute.setBlobStorageType(storageType);
			ddlAttribute.setBlobColumn(modelAttribute.valueOf("@db:blobColumn"));
			String qBlobColumnName = DBSyncHelper.getQualifiedName(syncEntity.getQualifiedTable(), ddlAttribute
					.getBlobColumn());
			IColumn blobColumn = (IColumn) dbMetadataMap.get(qBlobColumnName.toUpperCase());
			typeInfo = (blobColumn != null) ? TypeInfo.get(blobColumn, dialect) : TypeInfo.get("blob", dialect);
			ddlAttribute.setBlobSize(typeInfo.size);
		}
		String idGenerator = modelAttribute.valueOf("@db:idGenerator");
		if (!StringUtils.isBlank(idGenerator)) {
			ddlAttribute.setIdGenerator(DomainModelHelper.IDGenerator.valueOf(idGenerator.toUpperCase()));
			if (DomainModelHelper.IDGenerator.SEQUENCE.value.equals(idGenerator)) {
				ddlAttribute.setSequenceName(modelAttribute.valueOf("@db:sequenceName"));
			}
		}
		if (!StringUtils.isBlank(modelAttribute.valueOf("@db:table"))) {
			ddlAttribute.setSchema(DomainModelHelper.getCurrentSchema(modelAttribute));
			ddlAttribute.setTable(DomainModelHelper.getCurrentTable(modelAttribute));
			ddlAttribute.setView(true);
			setSQLDefinition(ddlAttribute);
			if (ddlAttribute.getSQLDefinition() == null) {
				String qTable = getQualifiedTableName(modelAttribute);
				String type = "table/view";
				ITable tableMetaData = (ITable) dbMetadataMap.get(qTable.toUpperCase());
				if (tableMetaData != null) {
					// The word in the error text is the metadata type in lower case, for example
					// "view", and "table/view" when the table is unknown.
					type = StringUtils.defaultIfEmpty(tableMetaData.valueOf("@type").toLowerCase(), type);
				}
				StringBuffer buf = new StringBuffer();
				buf.append("The ").append(type).append(" '");
				buf.append(ddlAttribute.getQualifiedTable());
				buf.append("' has been manually defined and its SQL cannot be computed.\n");
				buf.append("Place here the " + type + " custom SQL code.");
				buf.append("\nAttribute column = '").append(modelAttribute.valueOf("@db:column")).append("'");
				for (IMFElement jc : modelAttribute.getJoinColumnList()) {
					IAttribute attribute = (IAttribute) modelAttribute.getElementById(jc.valueOf("@attribute"));
					buf.append("\nJoin column (").append(DBSyncHelper.getNameAndId(attribute)).append(") = '").append(
							jc.valueOf("@name")).append("'");
				}
				ddlAttribute.setError(buf.toString());
				return;
			}
		}
	}

	/**
	 * Adds an OUT relationship from the current mapping. It is skipped under the same view-based
	 * rule as addOutgoingRelationship. Two non-"1" cardinalities make a bridge table. When card2
	 * is "1" and the target's table is the association's table, role 1 is primary; otherwise role
	 * 2 is. The primary role gets a foreign key and an index, and a bridge table gets both on each
	 * role.
	 */
	private void addDDLRelationship(DBSyncModel syncModel, IAssociation modelRel) throws DBSyncException {
		IAssociationRole role1 = modelRel.getAssociationRole1();
		IAssociationRole role2 = modelRel.getAssociationRole2();
		IDomainClass target = DBSyncHelper.getTargetEntity(role1);
		IDomainClass source = DBSyncHelper.getTargetEntity(role2);
		String card1 = role1.valueOf("@maxCard");
		String card2 = role2.valueOf("@maxCard");
		if (!card1.equals(card2)) {
			IDomainClass entityRel = ("1".equals(card1)) ? source : target;
			if (DBSyncHelper.isViewBased(entityRel)) {
				return;
			}
		}

		Relationship ddlRel = syncModel.addRelationship(source.valueOf("@id"), target.valueOf("@id"),
				Status.OUT);
		ddlRel.setId(modelRel.valueOf("@id"));
		ddlRel.setModelName(DBSyncHelper.getNameOrId(modelRel));
		ddlRel.setTable(DomainModelHelper.getCurrentTable(modelRel));
		if (!ignoreSchema) {
			ddlRel.setSchema(DomainModelHelper.getCurrentSchema(modelRel));
		}
		boolean derived = DBSyncHelper.isDerived(modelRel);
		if (derived) {
			ddlRel.setDerived(true);
			try {
				DBSyncHelper.addDependencies(modelRel, ddlRel);
			} catch (Exception e) {
			}
		}
		ITable tableMetaData = (ITable) dbMetadataMap.get(ddlRel.getQualifiedTable().toUpperCase());
		boolean isView = "true".equals(modelRel.valueOf("@db:isView"))
				|| (tableMetaData != null && tableMetaData.valueOf("@type").equals("VIEW"));
		if (!derived) {
			setSQLDefinition(ddlRel);
			ddlRel.setView(isView);
		}
		RelationshipRole syncRole1 = ddlRel.getRole1();
		syncRole1.setId(role1.valueOf("@id"));
		syncRole1.setModelName(role1.valueOf("@name"));
		RelationshipRole syncRole2 = ddlRel.getRole2();
		syncRole2.setId(role2.valueOf("@id"));
		syncRole2.setModelName(role2.valueOf("@name"));
		if (!"1".equals(card1) && !"1".equals(card2)) {
			ddlRel.setBridgeTable(true);
		} else if ("1".equals(card2)
				&& DomainModelHelper.getCurrentTable(target).equals(DomainModelHelper.getCurrentTable(modelRel))) {
			ddlRel.setPrimaryRole(syncRole1);
		} else {
			ddlRel.setPrimaryRole(syncRole2);
		}

		addDDLJoinColumns(syncRole1, modelRel.getAssociationRole1());
		addDDLJoinColumns(syncRole2, modelRel.getAssociationRole2());
		// Non-derived views without an SQL definition get an error text and no constraints. For a
		// 1:N or 1:1 view it lists role 1's join columns when the target shares the association's
		// table and role 2's otherwise; for N:N it lists both.
		if (!ddlRel.isDerived() && ddlRel.getSQLDefinition() == null) {
			if (isView) {
				StringBuffer buf = new StringBuffer();
				buf.append("The view '");
				buf.append(ddlRel.getQualifiedTable());
				buf.append("' has been manually defined and its SQL cannot be computed.\n");
				buf.append("Place here the view custom SQL code.");
				List<IMFElement> joinColumns = new ArrayList<IMFElement>();
				if ("1".equals(card1) || "1".equals(card2)) {
					if (DomainModelHelper.getCurrentTable(target).equals(DomainModelHelper.getCurrentTable(modelRel))) {
						joinColumns.addAll(modelRel.getAssociationRole1().getJoinColumnList());
					} else {
						joinColumns.addAll(modelRel.getAssociationRole2().getJoinColumnList());
					}
				} else {
					joinColumns.addAll(modelRel.getAssociationRole1().getJoinColumnList());
					joinColumns.addAll(modelRel.getAssociationRole2().getJoinColumnList());
				}
				for (IMFElement jc : joinColumns) {
					IAttribute attribute = (IAttribute) modelRel.getElementById(jc.valueOf("@attribute"));
					buf.append("\nJoin column (").append(DBSyncHelper.getNameAndId(attribute)).append(") = '").append(
							jc.valueOf("@name")).append("'");
				}
				ddlRel.setError(buf.toString());
				return;
			} else if (syncRole1 == ddlRel.getPrimaryRole()) {
				addForeignKeys(ddlRel, true, true, false, false);
			} else if (syncRole2 == ddlRel.getPrimaryRole()) {
				addForeignKeys(ddlRel, false, false, true, true);
			} else {
				addForeignKeys(ddlRel, true, true, true, true);
			}
		}
	}

	/**
	 * Copies the model role's join columns with their stored names; no FK columns are created for
	 * them.
	 */
	private void addDDLJoinColumns(RelationshipRole syncRole, IAssociationRole modelRole) {
		for (IJoinColumn joinColumn : modelRole.getJoinColumnList()) {
			syncRole.addJoinColumn(joinColumn.valueOf("@attribute"), false).setColumnName(
					joinColumn.valueOf("@name"));
		}
	}

	/**
	 * Returns the Table element for a qualified name, from the caller's local metadata first and
	 * then from the database metadata's DOM. It returns null for a blank name or an unknown table.
	 */
	private Element getTableMetaData(String qTable) {
		if (StringUtils.isBlank(qTable)) {
			return null;
		}
		if (localMetaDataMap != null) {
			Element table = localMetaDataMap.get(qTable.toUpperCase());
			if (table != null) {
				return table;
			}
		}
		ITable tableMetaData = (ITable) dbMetadataMap.get(qTable.toUpperCase());
		if (tableMetaData != null) {
			return ((MFElement) tableMetaData).getDOMElement();
		}
		return null;
	}

	/**
	 * Throws if the node has no table yet. For a view, the text of its SQLDefinition child is
	 * copied, found by local name regardless of namespace. For an attribute stored in a plain
	 * table, a ghost entity for that table is created and its id is stored as the SQL definition.
	 * Any other case leaves the node unchanged.
	 */
	private void setSQLDefinition(TableBasedNode node) throws DBSyncException {
		String qTable = node.getQualifiedTable();
		if (StringUtils.isBlank(qTable)) {
			throw new DBSyncException("Schema/Table not set");
		}
		Element metaDataElement = getTableMetaData(qTable);
		if (metaDataElement != null) {
			if ("VIEW".equalsIgnoreCase(metaDataElement.valueOf("@type"))) {
				node.setSQLDefinition(metaDataElement.valueOf("*[local-name()='SQLDefinition']"));
			} else if (node instanceof Attribute) {
				Entity secEntity = addOutgoingGhostEntity(metaDataElement);
				node.setSQLDefinition(secEntity.getId());
			}
		}
	}

	protected Entity addOutgoingGhostEntity(Element metaDataElement) throws DBSyncException {
		String schema = metaDataElement.valueOf("@schema");
		String tableName = metaDataElement.valueOf("@name");
		String qTable = DBSyncHelper.getQualifiedName(schema, tableName);
		Entity entity = ghostEntities.get(qTable.toUpperCase());
		if (entity != null) {
			return entity;
		}
		entity = syncModel.addEntity(Status.OUT);
		ghostEntities.put(qTable.toUpperCase(), entity);
		entity.setId("@ent" + entId++);
		entity.setModelName(tableName);
		if (!ignoreSchema) {
			entity.setSchema(schema);
		}
		entity.setTable(tableName);
		Set<String> columnNames = new HashSet<String>();
		exportedNames.put(tableName.toUpperCase(), columnNames);
		entity.setMappingEditable(false);
		for (Iterator<?> iterator = metaDataElement.selectNodes("*[local-name()='Column']").iterator(); iterator
				.hasNext();) {
			Element columnElement = (Element) iterator.next();
			try {
				String name = columnElement.valueOf("@name");
				String id = "@att" + attrId;
				attrId++;
				TypeInfo typeInfo = TypeInfo.get(columnElement, syncModel.getDialect());
				Attribute attribute = entity.addAttribute(Status.OUT);
				attribute.setId(id);
				attribute.setModelName(DBSyncHelper.toAttributeName(name));
				attribute.setColumn(name);
				attribute.setKey("true".equals(columnElement.valueOf("@primaryKey")));
				attribute.setWebmlType(typeInfo.webmlType);
				attribute.setSqlType(typeInfo.sqlType);
				attribute.setSize(typeInfo.size);
				attribute.setScale(typeInfo.scale);
				attribute.setPrecision(typeInfo.precision);
				if ("true".equals(columnElement.valueOf("@autoIncrement"))) {
					attribute.setIdGenerator(IDGenerator.IDENTITY);
				}
				columnNames.add(attribute.getColumn());
			} catch (Exception e) {
				throw new DBSyncException("Unable to compute ghost column: "
						+ DBSyncHelper.getQualifiedName(schema, tableName) + "."
						+ columnElement.valueOf("@name"), e);
			}
		}
		return entity;
	}

	/**
	 * Sorts key elements before non-key ones, since false sorts before true and the result is
	 * negated, and then sorts by id ignoring case. A key element "a2" comes before a non-key "a1".
	 * The ids compare as text, so "att10" sorts before "ATT2".
	 */
	private static final Comparator<IMFElement> DATAMODEL_COMPARATOR = new Comparator<IMFElement>() {
		@Override
		public int compare(IMFElement o1, IMFElement o2) {
			Boolean key1 = "true".equals(o1.valueOf("@key"));
			Boolean key2 = "true".equals(o2.valueOf("@key"));
			int compare = key1.compareTo(key2);
			if (compare != 0) {
				return -compare;
			}
			return o1.valueOf("@id").compareToIgnoreCase(o2.valueOf("@id"));
		}
	};

}
