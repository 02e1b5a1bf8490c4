package com.cyderex.ide.ui.dbsync.model;

import com.cyderex.commons.db.DBException;
import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.ISchema;
import com.cyderex.ide.ui.dbsync.Constants;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.dialect.Dialect;

/**
 * This is the root class of the SyncModel. It's the "Rosetta stone" between the
 * DatabaseSchema and the ClassDiagram
 * 
 */

public class DBSyncModel extends SyncNode {

	private final IDatabase db;

	private final IDBType dbType;

	private final Dialect dialect;

	private final boolean upperCaseStyle;

	private final boolean ignoreSchema;

	private List<EntityPackage> packages;

	private Map<String, EntityPackage> packageMap;

	private List<Entity> entities;

	private List<Relationship> relationships;

	private JobStore jobStore;

	private DataServices dataServices;

	private LinkedHashMap<String, SyncNode> nodesById;

	private LinkedHashSet<Entity> allEntities;

	private LinkedHashSet<Relationship> allRelationships;

	private List<String> schemaNames;

	private Map<String, Set<String>> dbSequences;

	private Map<String, Set<String>> dbTables;

	private Set<String> fkNames;

	private Set<String> indexNames;

	private Set<String> systemColumns;

	private boolean ddlMode;

	private final WildCardResolver wildCardResolver;

	/**
	 * This constructor initializes a new SyncModel for the given database,
	 * without ignoring the schema.
	 * 
	 * @throws DBException
	 */

	public DBSyncModel(IDatabase db) throws DBException {
		this(db, false);
	}

	/**
	 * Builds an empty model for db. It throws InvalidParameterException when db is null or has no
	 * metadata. With ignoreSchema set, schemaNames stays empty.
	 */
	public DBSyncModel(IDatabase db, boolean ignoreSchema) throws DBException {
		// The root node has no parent and no owning model, so both trailing arguments are null.
		super("SyncModel", Constants.Status.NONE, null, null);
		this.db = db;
		if (db == null)
			throw new InvalidParameterException("Invalid db parameter value");
		if (db.getDBMetaData() == null) {
			throw new InvalidParameterException(
					"No database metadata found for db '"
							+ db.valueOf("@id") + "'");
		}
		this.ignoreSchema = ignoreSchema;
		nodesById = new LinkedHashMap<String, SyncNode>();
		allEntities = new LinkedHashSet<Entity>();
		allRelationships = new LinkedHashSet<Relationship>();
		entities = new ArrayList<Entity>();
		packages = new ArrayList<EntityPackage>();
		packageMap = new HashMap<String, EntityPackage>();
		relationships = new ArrayList<Relationship>();
		// The type is looked up by the "@type" attribute. The dialect and the case style below
		// both depend on it, so it must be resolved first.
		dbType = DBPlugin.getDefault().getDBConfig().getDBTypeByName(db.valueOf("@type"));
		dialect = DBPlugin.getDefault().getDialect(dbType);
		// Only a forceUpperCaseStyle property whose value is exactly 'true' overrides the type;
		// any other value falls back to the type's own style.
		upperCaseStyle = db.selectSingleElement("Property[@name = 'forceUpperCaseStyle' and @value='true']") != null ? true
				: dbType.isUpperCaseStyle();

		// initialize system columns
		systemColumns = new HashSet<String>();
		// Stored uppercase, so anyone testing membership in getSystemColumns must uppercase the
		// name first.
		for (Object sysCol : dbType.getSystemColumnNames())
			systemColumns.add(ObjectUtils.toString(sysCol).toUpperCase());

		// initialize schemas
		schemaNames = new ArrayList<String>();
		// Schema names are read only when the schema is not ignored; otherwise getSchemaNames
		// returns an empty list.
		if (!ignoreSchema) {
			List<ISchema> schemas = DomainModelHelper.getSchemas(db);
			if (schemas != null) {
				for (ISchema schema : schemas)
					schemaNames.add(schema.valueOf("@name"));
			}
		}

		// initialize database vocabulary
		dbSequences = new HashMap<String, Set<String>>();
		dbTables = new HashMap<String, Set<String>>();
		fkNames = new HashSet<String>();
		indexNames = new HashSet<String>();
		wildCardResolver = new WildCardResolver(this);
		// Fast name computation is enabled only when "@duration" is exactly "volatile".
		wildCardResolver.setUseFastNamesComputation("volatile".equals(db
				.valueOf("@duration")));
	}

	public void setDDLMode(boolean ddlMode) {
		this.ddlMode = ddlMode;
	}

	public boolean isDDLMode() {
		return ddlMode;
	}

	/**
	 * Returns the top-level package with this exact, case-sensitive name, creating and appending
	 * it on first request. A repeated name yields the same instance. The new package registers
	 * itself with this model.
	 */
	public EntityPackage locatePackage(String name) {
		EntityPackage pkg = packageMap.get(name);
		if (pkg == null) {
			pkg = new EntityPackage(name, this, this);
			packages.add(pkg);
			packageMap.put(name, pkg);
		}
		return pkg;
	}

	public List<EntityPackage> getPackages() {
		return Collections.unmodifiableList(packages);
	}

	public List<Entity> getEntities() {
		return Collections.unmodifiableList(entities);
	}

	public Set<Entity> getAllEntities() {
		return Collections.unmodifiableSet(allEntities);
	}

	public Set<Relationship> getAllRelationships() {
		return Collections.unmodifiableSet(allRelationships);
	}

	/**
	 * Detaches the entity from its current container, a package or the root list. It then attaches
	 * it to targetPackage, or to the root when targetPackage is null. Registration by id is not
	 * touched.
	 */
	public void moveEntity(Entity entity, EntityPackage targetPackage) {
		if (entity.getParent() instanceof EntityPackage) {
			((EntityPackage) entity.getParent()).removeNode(entity);
		} else
			entities.remove(entity);
		if (targetPackage == null) {
			entities.add(entity);
			entity.setParent(this);
		} else {
			targetPackage.addEntity(entity);
			entity.setParent(targetPackage);
		}
	}

	public Entity addEntity(Constants.Status status) {
		return addEntity(null, status);
	}

	/**
	 * A null pkg places the entity in the root list. Otherwise it goes into that package.
	 */
	public Entity addEntity(EntityPackage pkg, Constants.Status status) {
		Entity entity = null;
		if (pkg != null) {
			entity = new Entity(status, pkg, this);
			pkg.addEntity(entity);
		} else {
			entity = new Entity(status, this, this);
			entities.add(entity);
		}
		return entity;
	}

	public List<Relationship> getRelationships() {
		return Collections.unmodifiableList(relationships);
	}

	/**
	 * The ids are stored as given and are not checked against existing entities.
	 */
	public Relationship addRelationship(String sourceEntityId,
			String targetEntityId, Constants.Status status) {

		Relationship rel = new Relationship(sourceEntityId, targetEntityId,
				status, this, this);
		relationships.add(rel);
		return rel;
	}

	/**
	 * Each call replaces any previous job store. getJobStore returns null until this has been
	 * called.
	 */
	public JobStore createJobStore() {
		jobStore = new JobStore(this, this);
		return jobStore;
	}

	public JobStore getJobStore() {
		return jobStore;
	}

	/**
	 * Each call replaces any previous instance. getDataServices returns null until this has been
	 * called.
	 */
	public DataServices createDataServices() {
		dataServices = new DataServices(this, this);
		return dataServices;
	}

	public DataServices getDataServices() {
		return dataServices;
	}

	/**
	 * registers the name of a database sequence within a schema
	 * 
	 * @param schema
	 *            schema of the sequence (null is treated as empty)
	 * @param sequenceName
	 *            name of the sequence
	 */
	public void registerDatabaseSequence(String schema, String sequenceName) {
		// A null schema and an empty schema name share the same entry.
		schema = StringUtils.defaultString(schema);
		Set<String> names = dbSequences.get(schema);
		if (names == null) {
			names = new HashSet<String>();
			dbSequences.put(schema, names);
		}
		names.add(sequenceName);
	}

	/**
	 * returns the sorted names of the sequences registered for a schema
	 */
	public List<String> getSequences(String schema) {
		// Returns a sorted copy: registering "SEQ_B" then "SEQ_A" yields [SEQ_A, SEQ_B]. Unlike
		// tables, sequence names keep their case. An unknown schema yields an immutable empty
		// list.
		Set<String> names = dbSequences.get(StringUtils.defaultString(schema));
		if (names == null) {
			return Collections.emptyList();
		} else {
			List<String> result = new ArrayList<String>(names);
			Collections.sort(result);
			return result;
		}
	}

	/**
	 * registers a database table and its columns
	 * 
	 * @param qTableName
	 *            qualified name of the table (to uppercase)
	 * @param columns
	 *            names of the columns (to uppercase)
	 */
	public void registerDatabaseTable(String qTableName,
			Collection<String> columns) {
		// Registering the same table again replaces its whole column set rather than merging it.
		// columns must not be null.
		Set<String> columnSet = new HashSet<String>();
		for (String col : columns)
			columnSet.add(col.toUpperCase());
		dbTables.put(qTableName.toUpperCase(), columnSet);
	}

	/**
	 * sets the name of the database foreign key
	 * 
	 * @param fkName
	 *            name to set (to uppercase)
	 * @return true if the name was not registered yet
	 */
	public boolean registerDatabaseForeignKey(String fkName) {
		if (fkName == null)
			return false;
		// Because names are uppercased, registering "fk_a" after "FK_A" returns false.
		return fkNames.add(fkName.toUpperCase());
	}

	/**
	 * unregisters the name of the database foreign key
	 * 
	 * @param fkName
	 *            name to clean (to uppercase)
	 */
	protected void unregisterDatabaseForeignKey(String fkName) {
		if (fkName != null)
			fkNames.remove(fkName.toUpperCase());
	}

	/**
	 * sets the name of the database index
	 * 
	 * @param indexName
	 *            name to set (to uppercase)
	 * @return true if the name was not registered yet
	 */
	public boolean registerDatabaseIndex(String indexName) {
		if (indexName == null)
			return false;
		return indexNames.add(indexName.toUpperCase());
	}

	/**
	 * clears the name of the database index
	 * 
	 * @param indexName
	 *            name to clean (to uppercase)
	 */
	public void unregisterDatabaseIndex(String indexName) {
		if (indexName != null)
			indexNames.remove(indexName.toUpperCase());
	}

	/**
	 * Acquires the names of all the registered tables, foreign keys, indexes
	 * and sequences.
	 * 
	 * @return the registered database names
	 */
	public Set<String> getDatabaseNames() {
		// Builds a fresh set on each call. A name used by both a table and an index appears once.
		// Sequences from all schemas are merged without their schema.
		Set<String> names = new HashSet<String>();
		names.addAll(dbTables.keySet());
		names.addAll(fkNames);
		names.addAll(indexNames);
		for (Map.Entry<String, Set<String>> entry : dbSequences.entrySet()) {
			names.addAll(entry.getValue());
		}
		return names;
	}

	/**
	 * Clears db names.
	 */
	public void clearDatabaseNames() {
		dbTables.clear();
		fkNames.clear();
		indexNames.clear();
		dbSequences.clear();
	}

	/**
	 * Tells whether a table with a given qualified name exists in the schema.
	 * 
	 * @param qName
	 *            qualified name of the table (case insensitive)
	 * @return true if the table is defined, false otherwise
	 */
	public boolean tableExists(String qName) {
		// qName must not be null; it is uppercased to match the keys stored at registration.
		return dbTables.containsKey(qName.toUpperCase());
	}

	/**
	 * Tells whether a column with a given name exists in the table with the
	 * specified qualified name
	 * 
	 * @param qTableName
	 *            qualified name of the table (case insensitive)
	 * @param column
	 *            name of the column (case insensitive)
	 * @return true if the column is defined in the table, false otherwise
	 */
	public boolean columnExists(String qTableName, String column) {
		// An unknown table yields false rather than an exception, because getTableColumns returns
		// an empty set.
		return getTableColumns(qTableName).contains(column.toUpperCase());
	}

	/**
	 * Acquires the list of the column names for the table with the specified
	 * qualified name.
	 * 
	 * @param qName
	 * @return column names belonging to the table
	 */
	public Set<String> getTableColumns(String qName) {
		// For a known table the internal set is returned, so changes made by the caller alter the
		// registry. An unknown table gets an immutable empty set.
		Set<String> cols = dbTables.get(qName.toUpperCase());
		if (cols != null)
			return cols;
		return Collections.emptySet();
	}

	/**
	 * Acquires the table prefix to use for import export
	 * @return the table prefix
	 */
	public String getTableExportPrefix() {
		return db.valueOf("@tableExportPrefix");
	}

	/**
	 * Acquires the view prefix to use for import export
	 * @return the view prefix
	 */
	public String getViewExportPrefix() {
		return db.valueOf("@viewExportPrefix");
	}

	/**
	 * @return true if the view export suffix must be disabled
	 */
	public boolean disableViewExportSuffix() {
		// Only the exact value "true" disables the suffix.
		return "true".equals(db.valueOf("@disableViewExportSuffix"));
	}

	/**
	 * Acquires the list of system columns
	 * @return the list of system columns
	 */
	public Set<String> getSystemColumns() {
		return Collections.unmodifiableSet(systemColumns);
	}

	/**
	 * Tells whether the database is using uppercase style
	 * 
	 * @return true if the database is using uppercase style
	 */
	public boolean isUpperCaseStyle() {
		return upperCaseStyle;
	}

	/**
	 * Tells whether the SyncModel was initialized to ignore the schema
	 * 
	 * @return true if the schema will be ignored, false othwerwise
	 */
	public boolean ignoreSchema() {
		return ignoreSchema;
	}


	/**
	 * Acquires the database used as skeleton
	 * 
	 * @return the database used by the sync model
	 */
	public IDatabase getDatabase() {
		return db;
	}

	/**
	 * Acquires the database metadata which represents the DB schema
	 * 
	 * @return the database metadata
	 */
	public IDBMetaData getDatabaseMetaData() {
		return db.getDBMetaData();
	}

	/**
	 * Acquires the default schema for the database
	 * 
	 * @return the default schema
	 */
	public String getDefaultSchema() {
		return db.valueOf("@schema");
	}

	/**
	 * Acquires the DBType of the database
	 * 
	 * @return the database type
	 */
	public IDBType getDatabaseType() {
		return dbType;
	}

	/**
	 * Acquires the schema names
	 * 
	 * @return the schema names
	 */
	public List<String> getSchemaNames() {
		// Returns the internal list, not a read-only view.
		return schemaNames;
	}

	/**
	 * Acquires the Hibernate Dialect matching this SyncModel
	 * 
	 * @return the Hibernate Dialect
	 */
	public Dialect getDialect() {
		return dialect;
	}

	/**
	 * Acquire SyncNode with a particular id
	 * 
	 * @param id
	 * @return the SyncNode with the particular id or null if no node matches the
	 *         id
	 */
	@Override
	public SyncNode getNodeById(String id) {
		return nodesById.get(id);
	}

	@Override
	public IMFElement getWebMLElementById(String id) {
		return getDatabase().getElementById(id);
	}

	public boolean synchronizeForeignKeyIndexes() {
		// Foreign key indexes are synchronized only when the database reads indexes and its type
		// also generates indexes on foreign keys.
		if ("true".equals(getDatabase().valueOf("@readIndexes")) && dbType.generateIndexOnForeignKey())
			return true;
		return false;
	}

	public boolean synchronizeColumnIndexes() {
		return "true".equals(getDatabase().valueOf("@readIndexes"));
	}

	/**
	 * Acquires all the nodes defined in the SyncModel
	 * 
	 * @return the list of defined nodes
	 */
	public List<SyncNode> getAllNodes() {
		// Returns a snapshot in registration order, since nodesById is a LinkedHashMap. Loops over
		// it may therefore register or unregister nodes without a ConcurrentModificationException.
		List<SyncNode> result = new ArrayList<SyncNode>();
		for (Map.Entry<String, SyncNode> entry : nodesById.entrySet())
			result.add(entry.getValue());
		return result;
	}

	/**
	 * Removes by the node's current id, so an id must not change while the node is registered.
	 */
	protected void unregisterNode(SyncNode node) {
		nodesById.remove(node.getId());
		if (node instanceof Entity)
			allEntities.remove(node);
		else if (node instanceof Relationship)
			allRelationships.remove(node);
	}

	/**
	 * A node whose id is already in use replaces the earlier node in the id map.
	 */
	protected void registerNode(SyncNode node) {
		nodesById.put(node.getId(), node);
		if (node instanceof Entity) {
			allEntities.add((Entity) node);
		} else if (node instanceof Relationship) {
			allRelationships.add((Relationship) node);
		}
	}

	/**
	 * Acquires nodes by after passing them through a (static) node filter
	 * 
	 * @param <T>
	 *            expected result type
	 * @param filterClass
	 *            classes matching the node types returned
	 * @return list of nodes
	 */
	@SuppressWarnings("unchecked")
	public <T extends SyncNode> List<T> findNodes(
			Class<? extends SyncNode>... filterClass) {
		List<T> result = new ArrayList<T>();
		for (SyncNode node : getAllNodes()) {
			// Stops at the first matching class, so a node matching several filters is added only
			// once.
			out: for (Class<? extends SyncNode> clazz : filterClass) {
				// isAssignableFrom also matches subclasses of the filter class.
				if (clazz.isAssignableFrom(node.getClass())) {
					result.add((T) node);
					break out;
				}
			}
		}
		return result;
	}
	
	/**
	 * Acquires nodes by after passing them through a (static) node filter
	 * 
	 * @param <T>
	 *            expected result type
	 * @param filterClass
	 *            class matching the node types returned
	 * @return list of nodes
	 */	
	@SuppressWarnings("unchecked")
	public <T extends SyncNode> List<T> findNodes(Class<? extends T> filterClass) {
		List<T> result = new ArrayList<T>();
		for (SyncNode node : getAllNodes())
			if (filterClass.isAssignableFrom(node.getClass()))
				result.add((T) node);
		return result;
	}
	
	/**
	 * Acquires nodes by after passing them through a (static) node filter
	 * 
	 * @param <T>
	 *            expected result type
	 * @param filterClass
	 *            class matching the node types returned
	 * @param status node status 
	 * @return list of nodes
	 */	
	@SuppressWarnings("unchecked")
	public <T extends SyncNode> List<T> findNodes(Class<? extends T> filterClass, Constants.Status status) {
		List<T> result = new ArrayList<T>();
		for (SyncNode node : getAllNodes())
			if (filterClass.isAssignableFrom(node.getClass())
					&& node.getStatus() == status)
				result.add((T) node);
		return result;
	}

	/**
	 * Acquires nodes by after passing them through a (static) node filter
	 * 
	 * @param <T>
	 *            expected result type
	 * @param filterClass
	 *            class matching the node types returned
	 * @param operation node operation 
	 * @return list of nodes
	 */	
	@SuppressWarnings("unchecked")
	public <T extends SyncNode> List<T> findNodes(Class<? extends SyncNode> filterClass, Constants.Operation operation) {
		List<T> result = new ArrayList<T>();
		for (SyncNode node : getAllNodes())
			if (filterClass.isAssignableFrom(node.getClass())
					&& node.getOperation() == operation)
				result.add((T) node);
		return result;
	}

	/**
	 * Acquires nodes by after passing them through a (static) node filter
	 * 
	 * @param <T>
	 *            expected result type
	 * @param filterClass
	 *            class matching the node types returned
	 * @param status node status
	 * @param operation node operation 
	 * @return list of nodes
	 */	
	@SuppressWarnings("unchecked")
	public <T extends SyncNode> List<T> findNodes(Class<? extends SyncNode> filterClass, Constants.Status status, Constants.Operation operation) {
		List<T> result = new ArrayList<T>();
		for (SyncNode node : getAllNodes())
			if (filterClass.isAssignableFrom(node.getClass())
					&& node.getOperation() == operation
					&& node.getStatus() == status)
				result.add((T) node);
		return result;
	}

	/**
	 * Acquires relationships linking two entities
	 * 
	 * @param sourceEnityId
	 *            id of the source entity
	 * @param targetEntityId
	 *            id of the target entity
	 * @return list of relationships
	 */
	public List<Relationship> getRelationships(String sourceEnityId,
			String targetEntityId) {
		List<Relationship> result = new ArrayList<Relationship>();
		for (Relationship rel : getAllRelationships()) {
			// Matches in both directions: ("A","B") returns both A→B and B→A relationships. A
			// self-relationship is added once. Neither argument may be null.
			if (sourceEnityId.equals(rel.getSourceEntityId())
					&& targetEntityId.equals(rel.getTargetEntityId()))
				result.add(rel);
			else if (targetEntityId.equals(rel.getSourceEntityId())
					&& sourceEnityId.equals(rel.getTargetEntityId()))
				result.add(rel);

		}
		return result;
	}

	@Override
	public String getLabel() {
		return "SyncModel";
	}

	/**
	 * Unregisters the node from the lookup maps. For an entity, its attributes are unregistered as
	 * well.
	 */
	public void remove(SyncNode node) {
		unregisterNode(node);
		SyncNode parent = node.getParent();
		if (node instanceof Entity) {
			for (Attribute attribute : ((Entity) node).getAttributes())
				unregisterNode(attribute);
			if (parent instanceof EntityPackage) {
				((EntityPackage) parent).removeNode((Entity) node);
			} else
				entities.remove(node);
		}
	}

	/**
	 * Only detaches the node from the root lists; it stays registered. Entity.delete unregisters
	 * it afterwards.
	 */
	protected void removeNode(SyncNode node) {
		if (node instanceof Entity)
			entities.remove(node);
		else if (node instanceof Relationship)
			relationships.remove(node);
	}

	/**
	 * Removes unused join columns
	 */
	public void removeDerivationJoinColumn() {
		// Only OUT nodes are affected. For generalizations and roles the owning parent must be
		// derived; for attributes the attribute itself must be derived.
		for (Generalization gen : findNodes(Generalization.class,
				Constants.Status.OUT))
			if (gen.getParent().isDerived())
				gen.removeJoinColumns();

		for (RelationshipRole role : findNodes(RelationshipRole.class,
				Constants.Status.OUT))
			if (role.getParent().isDerived())
				role.removeJoinColumns();

		for (Attribute attribute : findNodes(Attribute.class,
				Constants.Status.OUT))
			if (attribute.isDerived())
				attribute.removeJoinColumns();
	}

	public void detachEntity(Entity entity) {
		entities.remove(entity);
	}

	/**
	 * A fresh list in the order: root entities, packages, relationships, then the job store and
	 * data services if they have been created.
	 */
	public List<SyncNode> getChildren() {
		List<SyncNode> children = new ArrayList<SyncNode>();
		children.addAll(entities);
		children.addAll(packages);
		children.addAll(relationships);
		if (jobStore != null)
			children.add(jobStore);
		if (dataServices != null)
			children.add(dataServices);
		return children;
	}

	/**
	 * Verifies whether there are visible nodes
	 * @return true if there are visible nodes
	 */
	public boolean changesFound() {
		// Returns true at the first node that is not a package, not INOUT and not a visible REMOVE
		// node. An empty model yields false.
		for (SyncNode node : getAllNodes()) {
			if (node instanceof EntityPackage)
				continue;
			if (node.getStatus() == Constants.Status.INOUT)
				continue;
			if (node.getOperation() == Constants.Operation.REMOVE
					&& !node.isHidden())
				continue;
			return true;
		}
		return false;
	}

	/**
	 * Verifies whether there are visible out nodes
	 * @return true if there are visible out nodes
	 */
	public boolean outgoingChangesFound() {
		// Same rule as changesFound, but only OUT nodes are considered.
		for (SyncNode node : getAllNodes()) {
			if (node instanceof EntityPackage)
				continue;
			if (node.getStatus() != Constants.Status.OUT)
				continue;
			if (node.getOperation() == Constants.Operation.REMOVE
					&& !node.isHidden())
				continue;
			return true;
		}
		return false;
	}

	protected WildCardResolver getWildCardResolver() {
		return wildCardResolver;
	}

	public String toString() {
		return new StringBuilder().append("DBSyncModel for '")
				.append(db.valueOf("@name")).append(" [")
				.append(db.valueOf("@id")).append("]'").toString();
	}

	/**
	 * Marks all the outgoing nodes as to be exported back to the database
	 * (through the export operation)
	 */
	public void exportAll() {
		// Any operation already set on an OUT node is overwritten. Nodes with any other status are
		// left unchanged.
		for (SyncNode node : getAllNodes()) {
			if (Constants.Status.OUT == node.getStatus())
				node.setOperation(Constants.Operation.EXPORT);
		}
	}

	/**
	 * Marks all the incoming nodes as to be imported back from the database
	 * (through the import operation)
	 */
	public void importAll() {
		// Any operation already set on an IN node is overwritten. Nodes with any other status are
		// left unchanged.
		for (SyncNode node : getAllNodes()) {
			if (Constants.Status.IN == node.getStatus())
				node.setOperation(Constants.Operation.IMPORT);
		}
	}
}
