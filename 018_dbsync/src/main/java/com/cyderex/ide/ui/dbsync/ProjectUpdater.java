/*
 * Applies the choices recorded in a DBSyncModel to the project's domain model. Entities,
 * attributes, relationships and generalizations marked EXPORT get database mapping attributes
 * written onto existing model elements, and those marked IMPORT are created as new model elements.
 * Every change is queued on one UpdateProjectCommand instead of being applied directly, so the
 * whole sync can be executed and undone as a unit. idMap links sync ids beginning with "#" to the
 * model ids generated here, which is why entities and attributes are created before relationships
 * and generalizations. Unless run silently, new elements are laid out and the command is executed
 * on the edit domain's command stack on the display thread.
 */
package com.cyderex.ide.ui.dbsync;

import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.core.DomainClassHelper;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.operations.DataServicesClipboardHandler;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole1;
import com.cyderex.ide.model.IAssociationRole2;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IJoinColumn;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.dbsync.commands.UpdateProjectCommand;
import com.cyderex.ide.ui.dbsync.graph.GraphHelper;
import com.cyderex.ide.ui.dbsync.model.Attribute;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;
import com.cyderex.ide.ui.dbsync.model.DataServices;
import com.cyderex.ide.ui.dbsync.model.Entity;
import com.cyderex.ide.ui.dbsync.model.EntityPackage;
import com.cyderex.ide.ui.dbsync.model.Generalization;
import com.cyderex.ide.ui.dbsync.model.JobStore;
import com.cyderex.ide.ui.dbsync.model.JoinColumn;
import com.cyderex.ide.ui.dbsync.model.KeyAttribute;
import com.cyderex.ide.ui.dbsync.model.Relationship;
import com.cyderex.ide.ui.dbsync.model.SyncNode;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.eclipse.draw2d.geometry.Point;

public class ProjectUpdater {
	private IDatabase db;
	private IMFElement rootElem;
	private DBSyncModel syncModel;
	/**
	 * Filled by createEntity and createAttribute with sync id to new model id, and read by getId
	 * and updateEntityLocations.
	 */
	private Map<String, String> idMap;
	private IDomainModel dataModel;
	private UpdateProjectCommand updateCommand;
	/**
	 * Empty when the sync model ignores schemas; a db:schema attribute is written only when a
	 * schema differs from this value.
	 */
	private String defaultSchema;
	private IDBType dbType;
	/**
	 * Chooses the case used for derived-attribute columns and blob columns in
	 * updateAttributeMapping.
	 */
	private boolean upperCaseStyle;

	public ProjectUpdater(DBSyncModel syncModel) {
		this.db = syncModel.getDatabase();
		this.rootElem = db.getRootElement();
		this.syncModel = syncModel;
		this.dataModel = (IDomainModel) db.getParentElement();
		this.idMap = new HashMap<String, String>();
		this.updateCommand = new UpdateProjectCommand(rootElem);
		// With ignoreSchema the default is "", otherwise the database's @schema, with null turned
		// into "" by defaultString.
		String defaultSchema = syncModel.ignoreSchema() ? ""
				: StringUtils.defaultString(db.valueOf("@schema"));
		this.defaultSchema = defaultSchema;
		this.dbType = DBPlugin.getDefault().getDBConfig().getDBTypeByName(db.valueOf("@type"));
		this.upperCaseStyle = syncModel.isUpperCaseStyle();
	}
	
	public List<IMFOperation> getUndoOperations() {
		return updateCommand.getUndoOperations();
	}

	public void updateProject() {
		updateProject(false);
	}

	/**
	 * Phases run in a fixed order: classify entities, update INOUT entities, update exported
	 * generalizations and relationships, create imported entities, then relationships, then
	 * generalizations. Later phases resolve "#" ids through idMap, which only the entity and
	 * attribute creation steps fill.
	 */
	public void updateProject(boolean silent) {
		//classify entities
		List<Entity> importedEntities = new ArrayList<Entity>();
		List<Entity> exportedEntities = new ArrayList<Entity>();
		List<Entity> ioEntities = new ArrayList<Entity>();
		for (Entity syncEntity : syncModel.getAllEntities()) {
			// Exported entities have their mapping written at once; imported ones are only
			// collected because creation must come before relationships that refer to them.
			if (syncEntity.getOperation() == Constants.Operation.EXPORT) {
				updateEntityMapping(
						(IDomainClass) syncModel.getWebMLElementById(syncEntity
								.getId()), syncEntity);
				exportedEntities.add(syncEntity);
			} else if (syncEntity.getOperation() == Constants.Operation.IMPORT) {
				importedEntities.add(syncEntity);
			} else if (syncEntity.getStatus() == Constants.Status.INOUT) {
				ioEntities.add(syncEntity);
			}
		}
		// create imported generalizations later than imported entities
		List<Generalization> importedGeneralizations = new ArrayList<Generalization>();
		//update attribute mapping for INOUT entities
		for (Entity syncEntity : ioEntities) {
			IDomainClass modelEntity = (IDomainClass) syncModel
					.getWebMLElementById(syncEntity.getId());
			for (Attribute syncAttribute : syncEntity.getAttributes()) {
				if (syncAttribute.getOperation() == Constants.Operation.EXPORT) {
					updateAttributeMapping(
							(IAttribute) syncModel
									.getWebMLElementById(syncAttribute.getId()),
							syncAttribute);
				} else if (syncAttribute.getOperation() == Constants.Operation.IMPORT) {
					createAttribute(syncAttribute, modelEntity, false);
				}
			}
			// A generalization imported onto an existing entity turns off the key flag of every
			// attribute currently marked key on that entity.
			Generalization gen = syncEntity.getGeneralization();
			if (gen != null
					&& Constants.Operation.IMPORT == gen.getOperation()) {
				importedGeneralizations.add(gen);
				List<IAttribute> keyAttributes = modelEntity
					.selectElements("Attribute[@key='true']");
				for (IAttribute keyAttr : keyAttributes) {
					updateCommand.setElementAttribute(keyAttr, "key", "false");
				}
			}
			// Key flags from the sync side are only applied when the model entity has no
			// generalization at this point.
			if (modelEntity.getGeneralization() == null) {
				for (KeyAttribute keyAttr : syncEntity.getKeyAttributes()) {
					if (Constants.Operation.IMPORT == keyAttr.getOperation()) {
						updateCommand.setElementAttribute(syncModel
								.getWebMLElementById(keyAttr.getId()), "key",
								"true");
					}
				}
			}
		}
		// update exported generalizations
		for (Entity syncEntity : exportedEntities) {
			Generalization syncGen = syncEntity.getGeneralization();
			// Exported generalizations are only written when the super entity and all its
			// ancestors are mapped to a database table.
			if (syncGen != null && isValidGeneralization(syncGen)) {
				IDomainClass entity = (IDomainClass) syncModel
						.getWebMLElementById(syncGen.getEntityId());
				updateGeneralizationMapping(entity.getGeneralization(),
						syncGen);				
			}
		}
		// create relationships
		List<Relationship> importedRels = new ArrayList<Relationship>();
		// Exported relationships are mapped now; imported ones wait until the imported entities
		// exist so their "#" end ids can be resolved.
		for (Relationship syncRel : syncModel.getAllRelationships()) {
			if (syncRel.getOperation() == Constants.Operation.EXPORT) {
				updateRelationshipMapping(
						(IAssociation) syncModel.getWebMLElementById(syncRel
								.getId()), syncRel);
			} else if (syncRel.getOperation() == Constants.Operation.IMPORT) {
				importedRels.add(syncRel);
			}
		}
		// create entities and attributes
		for (Entity syncEntity : importedEntities) {
			createEntity(syncEntity);
			if (syncEntity.getGeneralization() != null
					&& Constants.Operation.IMPORT == syncEntity.getGeneralization().getOperation()) {
				importedGeneralizations.add(syncEntity.getGeneralization());
			}

		}
		for (Relationship syncRel : importedRels) {
			createRelationship(syncRel);
		}
		// create generalizations
		sortGeneralizations(importedGeneralizations);
		for (Generalization gen : importedGeneralizations) {
			createGeneralization(gen);
		}
		// Job store and data services settings are written onto the web project only when the sync
		// model carries them.
		if (syncModel.getJobStore() != null) {
			updateJobStoreMapping(syncModel.getJobStore());
		}
		if (syncModel.getDataServices() != null) {
			updateDataServicesMapping(syncModel.getDataServices());
		}
		if (!silent) {
			// A failure in the layout is swallowed so the queued model changes are still executed.
			try {
				updateEntityLocations();
			} catch (Throwable t) {}
			
			// Nothing is executed when no change was queued or the database has no edit domain.
			if (!updateCommand.isEmpty()) {
				final MFEditDomain editDomain = MFUIPlugin.getDefault().getEditDomain(db);
				if (editDomain != null) {
					// syncExec runs the command on the display thread and waits for it; an
					// exception there is logged, not thrown to the caller.
					Displays.getDisplay().syncExec(new Runnable() {
	
						public void run() {
							try {
								editDomain.getCommandStack().execute(
										updateCommand);							
							} catch (Throwable e) {
								Logs.logError(e, DBSyncPlugin.getDefault()
										.getBundle());
							}
	
						}
	
					});
				}
			}
		}
	}

	/**
	 * parentMap holds entity id to super entity id for the imported generalizations only. The
	 * comparator puts a generalization after another when the other's entity is among its
	 * ancestors, and treats unrelated pairs as equal. Example: A extends B and B extends C gives
	 * {A:B, B:C}; the ancestors of A are {B, C}, which contains B, so compare returns 1 and A's
	 * generalization goes after B's.
	 */
	private void sortGeneralizations(List<Generalization> importedGeneralizations) {
		final Map<String,String> parentMap = new HashMap<String, String>();
		for (Generalization gen : importedGeneralizations) {
			parentMap.put(gen.getEntityId(), gen.getSuperEntityId());
		}
		Comparator<Generalization> comp = new Comparator<Generalization>() {
			public int compare(Generalization g1, Generalization g2) {
				String e1 = g1.getEntityId();
				String e2 = g2.getEntityId();
				if (getParentEntities(parentMap, e1).contains(e2)) {
					return 1;
				}
				if (getParentEntities(parentMap, e2).contains(e1)) {
					return -1;
				}
				return 0;
			}
		};
		Collections.sort(importedGeneralizations, comp);
	}

	/**
	 * Follows parentMap recursively and collects every super id up the chain; an id without an
	 * entry yields an empty set.
	 */
	private Set<String> getParentEntities(Map<String, String> parentMap, String entityId) {
		Set<String> result = new HashSet<String>();
		String parent = parentMap.get(entityId);
		if (parent != null) {
			result.add(parent);
			Set<String> parentResult = getParentEntities(parentMap, parent);
			result.addAll(parentResult);
		}
		return result;
	}

	/**
	 * Points the entity at this database, sets its table and schema, then maps each of its
	 * exported attributes.
	 */
	private void updateEntityMapping(IDomainClass modelEntity,
			Entity syncEntity) {
		updateCommand.setElementAttribute(modelEntity, "db:database",
				db.valueOf("@id"));
		String schema = syncEntity.getSchema();
		if (!defaultSchema.equals(schema)) {
			updateCommand.setElementAttribute(modelEntity, "db:schema", schema);
		}
		updateCommand.setElementAttribute(modelEntity, "db:table", syncEntity
				.getTable());
		for (Attribute syncAttribute : syncEntity.getAttributes()) {
			if (syncAttribute.getOperation() == Constants.Operation.EXPORT) {
				updateAttributeMapping(
						(IAttribute) syncModel.getWebMLElementById(syncAttribute
								.getId()), syncAttribute);
			}
		}
	}
	/**
	 * superClass goes through getId, so a super entity created in this run is referenced by its
	 * new model id.
	 */
	private void updateGeneralizationMapping(IGeneralization gen,
	Generalization syncGen) {
		updateCommand.setElementAttribute(gen, "superClass", getId(syncGen
				.getSuperEntityId()));
		updateJoinColumns(gen, syncGen.getJoinColumns());
	}

	public void updateJoinColumns(IMFElement parentElement, List<JoinColumn> joinColumns) {
		Map<String, IJoinColumn> joinColumnMap = new HashMap<String, IJoinColumn>();
		for (IJoinColumn jc : parentElement.<IJoinColumn>selectElements("db:JoinColumn")) {
			joinColumnMap.put(jc.valueOf("@attribute"), jc);
		}
		for (JoinColumn syncJoinColumn : joinColumns) {
			IJoinColumn jc = joinColumnMap.get(syncJoinColumn.getAttributeId());
			if (jc == null) {
				jc = (IJoinColumn) updateCommand.addElement(
						IJoinColumn.class, parentElement);
				updateCommand.setElementAttribute(jc, "attribute", getId(syncJoinColumn.getAttributeId()));
			}
			updateCommand.setElementAttribute(jc, "name", syncJoinColumn.getColumnName());
		}
	}
	private void updateAttributeMapping(IAttribute modelAttribute,
			Attribute syncAttribute) {
		// Attributes with a derivation query store their own table, column and join columns. Their
		// column and blob column are case-converted and storageType is always set, while plain
		// attributes keep the column as given.
		if (modelAttribute.hasDerivationQuery()) {
			String schema = syncAttribute.getSchema();
			if (!defaultSchema.equals(schema)) {
				updateCommand.setElementAttribute(modelAttribute, "db:schema",
						schema);
			}
			updateCommand.setElementAttribute(modelAttribute, "db:table",
					syncAttribute.getTable());
			// Example: a sync column "OrderDate" becomes "ORDERDATE" with upperCaseStyle and
			// "orderdate" without.
			String derColumn = upperCaseStyle ? syncAttribute.getColumn().toUpperCase() : syncAttribute.getColumn().toLowerCase();
			updateCommand.setElementAttribute(modelAttribute, "db:column",
			derColumn);
			Map<String, IJoinColumn> joinColumnMap = new HashMap<String, IJoinColumn>();
			for (IJoinColumn jc : modelAttribute.<IJoinColumn>selectElements("db:JoinColumn")) {
				joinColumnMap.put(jc.valueOf("@attribute"), jc);
			}
			for (JoinColumn syncJoinColumn : syncAttribute.getJoinColumns()) {
				String attributeId = syncJoinColumn.getAttributeId();
				IJoinColumn jc = joinColumnMap.get(attributeId);
				if (jc == null) {
					jc = (IJoinColumn) updateCommand.addElement(
							IJoinColumn.class, modelAttribute);
					updateCommand.setElementAttribute(jc, "attribute", getId(attributeId));
				}
				updateCommand.setElementAttribute(jc, "name", syncJoinColumn.getColumnName());
			}	
			String blobColumn = syncAttribute.getBlobColumn();
			// A blank blob column clears db:blobColumn and sets storageType to file; otherwise
			// storage is database.
			if (!StringUtils.isBlank(blobColumn)) {
				blobColumn = upperCaseStyle ? blobColumn.toUpperCase() : blobColumn.toLowerCase();
				updateCommand.setElementAttribute(modelAttribute,
						"db:blobColumn", blobColumn);
				updateCommand.setElementAttribute(modelAttribute,
						"storageType", "database");
			} else {
				updateCommand.setElementAttribute(modelAttribute,
						"db:blobColumn", null);
				updateCommand.setElementAttribute(modelAttribute,
						"storageType", "file");
			}
		} else {
			updateCommand.setElementAttribute(modelAttribute, "db:column",
					syncAttribute.getColumn());
			// On plain attributes blob settings are only written when the sync attribute is a
			// database BLOB, and nothing is cleared otherwise.
			if (syncAttribute.isDatabaseBLOB()) {
				updateCommand.setElementAttribute(modelAttribute,
						"db:blobColumn", syncAttribute.getBlobColumn());
				updateCommand.setElementAttribute(modelAttribute,
						"storageType", "database");			
			}
			DomainModelHelper.IDGenerator idGenerator = syncAttribute.getIdGenerator();
			if (idGenerator != null) {
				updateCommand.setElementAttribute(modelAttribute,
						"db:idGenerator", idGenerator.value);
				// A sequence name is written only for the SEQUENCE generator.
				if (DomainModelHelper.IDGenerator.SEQUENCE == idGenerator) {
					updateCommand.setElementAttribute(modelAttribute,
							"db:sequenceName", syncAttribute.getSequenceName());
				}
			}
		}
		// The clob flag is set, never cleared, here.
		if (checkClobFlag(syncAttribute.getSqlType())) {
			updateCommand.setElementAttribute(modelAttribute, "db:clob", "true");
		}
	}

	/**
	 * True only for a CLOB column whose dialect class name, lower-cased, contains one of the
	 * listed substrings. Example: a dialect class name containing "Oracle" becomes "...oracle..."
	 * and matches. createAttribute sets db:clob for any CLOB without this check.
	 */
	private boolean checkClobFlag(int sqlType) {
		if (sqlType == Types.CLOB) {
			String dialectClass = dbType.getSQLDialectClass().toLowerCase();
			String[] dbs = { "oracle", "derby", "db2", "teradata" };
			if (StringUtils.indexOfAny(dialectClass, dbs) != -1) {
				return true;
			}
		}
		return false;
	}

	private void updateRelationshipMapping(IAssociation modelRel,
			Relationship syncRel) {
		updateCommand.setElementAttribute(modelRel, "db:database",
				db.valueOf("@id"));
		String schema = "";
		// A non-derived relationship backed by a relationship entity takes its table, and its
		// schema, from that entity in the current model. Otherwise both come from the sync
		// relationship.
		if (!syncRel.isDerived()
				&& syncRel.getRelationshipEntityId() != null) {
			IDomainClass entityRel = (IDomainClass) syncModel
					.getWebMLElementById(syncRel.getRelationshipEntityId());
			schema = syncModel.ignoreSchema() ? null : DomainModelHelper.getCurrentSchema(entityRel);
			updateCommand.setElementAttribute(modelRel, "db:table",
					entityRel.valueOf("@db:table"));
		} else {
			schema = syncModel.ignoreSchema() ? null : syncRel.getSchema();
			updateCommand.setElementAttribute(modelRel, "db:table",
					syncRel.getTable());
		}
		// With ignoreSchema the schema is null and defaultSchema is "", so "".equals(null) is
		// false and db:schema is set to null.
		if (!defaultSchema.equals(schema)) {
			updateCommand.setElementAttribute(modelRel, "db:schema", schema);
		}
		// Each role's join columns are merged with updateJoinColumns.
		updateJoinColumns(modelRel.getAssociationRole1(), syncRel.getRole1().getJoinColumns());
		updateJoinColumns(modelRel.getAssociationRole2(), syncRel.getRole2().getJoinColumns());
	}

	/**
	 * The new entity goes into the package matching the sync package path, or straight into the
	 * domain model when it has none. Its id is the first free one under the parent's id. The new
	 * id is stored in idMap under the sync id for later references.
	 */
	private IDomainClass createEntity(Entity syncEntity) {
		IMFElement parent = getEntityPackage(syncEntity);
		if (parent == null) {
			parent = dataModel;
		}
		String parentId = MFElementHelper.getParentId(parent);
		IDomainClass entity = (IDomainClass) updateCommand.addElement(
				IDomainClass.class, parent);
		String id = db.getRootElement().getIdProvider()
				.getFirstFreeId(parentId, IDomainClass.class, null, true).idValue;
		updateCommand.setElementAttribute(entity, "id", id);
		updateCommand.setElementAttribute(entity, "name", syncEntity
				.getModelName());
		updateCommand.setElementAttribute(entity, "db:database", db
				.valueOf("@id"));
		updateCommand.setElementAttribute(entity, "duration", "persistent");
		String schema = syncEntity.getSchema();
		if (!defaultSchema.equals(schema)) {
			updateCommand.setElementAttribute(entity, "db:schema", schema);
		}
		updateCommand.setElementAttribute(entity, "db:table", syncEntity
				.getTable());
		for (Attribute syncAttribute : syncEntity.getAttributes()) {
			if (Constants.Operation.IMPORT == syncAttribute.getOperation()) {
				createAttribute(syncAttribute, entity, true);
			}
		}
		// Derived sync entities are marked as views.
		if (syncEntity.isDerived()) {
			updateCommand.setElementAttribute(entity, "db:isView", "true");
		}
		idMap.put(syncEntity.getId(), id);
		return entity;
	}
	/**
	 * Returns null when the entity's direct parent is not an EntityPackage. Otherwise the model
	 * names from that parent up to the sync model root are collected outermost first, then each
	 * level is located or created under the previous one. Example: packages "sales" containing
	 * "orders" give tokens ["sales", "orders"].
	 */
	private IMFElement getEntityPackage(Entity syncEntity) {
		if (!(syncEntity.getParent() instanceof EntityPackage)) {
			return null;
		}
		SyncNode syncPkg = syncEntity.getParent();
		List<String> tokens = new ArrayList<String>();
		while (syncPkg != null && syncPkg != syncModel) {
			tokens.add(0, syncPkg.getModelName());
			syncPkg = syncPkg.getParent();
		}
		IPackage pkg = locatePackage(tokens.get(0), dataModel);
		if (tokens.size() > 1) {
			for (int i = 1; i < tokens.size(); i++) {
				pkg = locatePackage(tokens.get(i), pkg);
			}
		}
		return pkg;
	}

	/**
	 * Names are compared after ClassHelper.toValidClassName and upper-casing, so names differing
	 * only in case match. Packages that belong to another project are skipped. With no match a new
	 * package with the given name and a fresh id is added under the element.
	 */
	private IPackage locatePackage(String name, IMFElement element) {
		String normalizedName = ClassHelper.toValidClassName(name).toUpperCase();
		List<IPackage> pkgs = element.selectElements("Package");
		for (IPackage pkg : pkgs) {
			if (!EnterpriseCore.belongsToOtherProject(pkg) && normalizedName.equals(ClassHelper.toValidClassName(pkg.valueOf("@name")).toUpperCase())) {
				return pkg;
			}
		}
		String parentId = MFElementHelper.getParentId(element);
		IPackage newPkg = (IPackage) updateCommand.addElement(IPackage.class, element);
		updateCommand.setElementAttribute(newPkg, "id", db.getRootElement()
				.getIdProvider().getFirstFreeId(parentId, IPackage.class, null, true).idValue);
		updateCommand.setElementAttribute(newPkg, "name", name);
		return newPkg;
	}

	private void createAttribute(Attribute syncAttribute, IDomainClass entity, boolean isNewEntity) {
		IAttribute attr = (IAttribute) updateCommand.addElement(IAttribute.class, entity);
		String id = db.getRootElement().getIdProvider()
				.getFirstFreeId(entity.valueOf("@id"), IAttribute.class, null, true).idValue;
		updateCommand.setElementAttribute(attr, "id", id);
		updateCommand.setElementAttribute(attr, "name", syncAttribute.getModelName());
		updateCommand.setElementAttribute(attr, "db:column", syncAttribute.getColumn());
		updateCommand.setElementAttribute(attr, "type", syncAttribute.getWebmlType());
		updateCommand.setElementAttribute(attr, "key", Boolean.toString(syncAttribute.isKey()));
		DomainModelHelper.IDGenerator idGenerator = syncAttribute.getIdGenerator();
		if (idGenerator != null) {
			updateCommand.setElementAttribute(attr, "db:idGenerator", idGenerator.value);
			if (DomainModelHelper.IDGenerator.SEQUENCE == idGenerator) {
				updateCommand.setElementAttribute(attr, "db:sequenceName", syncAttribute.getSequenceName());
			}
		}
		if (syncAttribute.getSqlType() == Types.CLOB) {
			updateCommand.setElementAttribute(attr, "db:clob", "true");
		}		
		idMap.put(syncAttribute.getId(), id);
	}

	/**
	 * Returns null and adds nothing when either end cannot be resolved, for example a "#" id whose
	 * entity was not created.
	 */
	private IAssociation createRelationship(Relationship syncRel) {
		String sourceId = getId(syncRel.getSourceEntityId());
		String targetId = getId(syncRel.getTargetEntityId());
		if (sourceId == null || targetId == null) {
			return null;
		}
		IAssociation rel = (IAssociation) updateCommand.addElement(IAssociation.class, dataModel);
		// The relationship id is requested with the "rel" prefix under the domain model's id, and
		// each role id with the "role" prefix under the relationship's id.
		IMFIdProvider.FirstFreeId firstFreeId = db.getRootElement().getIdProvider()
				.getFirstFreeId(dataModel.valueOf("@id"), "rel", null, true);
		updateCommand.setElementAttribute(rel, "id", firstFreeId.idValue);
		updateCommand.setElementAttribute(rel, "name", syncRel.getModelName());
		updateCommand.setElementAttribute(rel, "db:database", db
				.valueOf("@id"));
		String schema = syncRel.getSchema();
		if (!defaultSchema.equals(schema)) {
			updateCommand.setElementAttribute(rel, "db:schema", schema);
		}
		updateCommand.setElementAttribute(rel, "db:table", syncRel.getTable());
		updateCommand.setElementAttribute(rel, "sourceClass", sourceId);
		updateCommand.setElementAttribute(rel, "targetClass", targetId);
		IAssociationRole1 role1 = (IAssociationRole1) updateCommand.addElement(IAssociationRole1.class, rel);

		IMFIdProvider.FirstFreeId roleFirstFreeId = db.getRootElement().getIdProvider()
				.getFirstFreeId(rel.valueOf("@id"), "role", null, true);
		updateCommand.setElementAttribute(role1, "id", roleFirstFreeId.idValue);
		updateCommand.setElementAttribute(role1, "name", syncRel.getRole1()
				.getModelName());
		updateCommand.setElementAttribute(role1, "maxCard", syncRel.getRole1().getCardinality().value);
		updateJoinColumns(role1, syncRel.getRole1().getJoinColumns());
		
		// A fresh id is requested again for the second role after the first role was added.
		IAssociationRole2 role2 = (IAssociationRole2) updateCommand.addElement(IAssociationRole2.class, rel);
		roleFirstFreeId = db.getRootElement().getIdProvider().getFirstFreeId(
				rel.valueOf("@id"), "role", null, true);
		updateCommand.setElementAttribute(role2, "id", roleFirstFreeId.idValue);
		updateCommand.setElementAttribute(role2, "name", syncRel.getRole2()
				.getModelName());
		updateCommand.setElementAttribute(role2, "maxCard", syncRel.getRole2().getCardinality().value);
		updateJoinColumns(role2, syncRel.getRole2().getJoinColumns());
		return rel;
	}

	/**
	 * Skipped when the super entity cannot be resolved. An existing generalization element on the
	 * entity is reused, otherwise one is added, and then its superClass and join columns are
	 * written.
	 */
	private IGeneralization createGeneralization(Generalization syncGen) {
		String entityId = getId(syncGen.getEntityId());
		String superId = getId(syncGen.getSuperEntityId());
		if (superId == null) {
			return null;
		}
		IDomainClass entity = (IDomainClass) syncModel
				.getWebMLElementById(entityId);
		IGeneralization gen = entity.getGeneralization();
		if (gen == null) {
			gen = (IGeneralization) updateCommand.addElement(IGeneralization.class, entity);
		}
		updateGeneralizationMapping(gen, syncGen);		
		return gen;
	}

	/**
	 * Job schema and table prefix are stored on the database's web project.
	 */
	private void updateJobStoreMapping(JobStore jobStore) {
		IWebProject webProject = db.getWebProject();
		updateCommand.setElementAttribute(webProject, "db:jobSchema", jobStore.getSchema());
		updateCommand.setElementAttribute(webProject, "db:jobTablePrefix", jobStore.getTablePrefix());
	}
	
	/**
	 * The attribute names come from the data services clipboard properties, so they stay in step
	 * with that handler.
	 */
	private void updateDataServicesMapping(DataServices dataServices) {
		IWebProject webProject = db.getWebProject();
		updateCommand.setElementAttribute(webProject,
				DataServicesClipboardHandler.DATA_SERVICES_SCHEMA_PROPERTY.getAttributeName(), dataServices.getSchema());
		updateCommand.setElementAttribute(webProject,
				DataServicesClipboardHandler.DATA_SERVICES_TABLE_PREFIX_PROPERTY.getAttributeName(),
				dataServices.getTablePrefix());
	}

	/**
	 * Lays out all elements added by the command, starting from (200, 200). Only entities whose id
	 * is among the ids created here get gr:x and gr:y. Self-referencing associations get two
	 * bendpoints so the line loops out beside the entity.
	 */
	private void updateEntityLocations() {
		Set<IMFElement> newElements = updateCommand.getNewElements();
		if (newElements.isEmpty()) {
			return;
		}
		GraphHelper graphHelper = new GraphHelper(newElements, new Point(200, 200));
		graphHelper.performLayout();
		for (Iterator<IMFElement> iter = newElements.iterator(); iter.hasNext();) {
			IMFElement elem = iter.next();
			if (elem instanceof IDomainClass) {
				IDomainClass entity = (IDomainClass) elem;
				if (idMap.containsValue(entity.valueOf("@id"))) {
					Point point = graphHelper.getLocation(entity);
					updateCommand.setElementAttribute(entity, "gr:x", Integer.toString(point.x));
					updateCommand.setElementAttribute(entity, "gr:y", Integer.toString(point.y));
				}
			} else if (elem instanceof IAssociation) {
				IAssociation rel = (IAssociation) elem;
				if (DBSyncHelper.getSourceEntity(rel) == DBSyncHelper.getTargetEntity(rel)) {
					// nextInt(50) gives 0 to 49. Example: 10 gives dx 60 and dy 30, so the
					// bendpoints become "60,30,60,30;60,-30,60,-30".
					int random = RandomUtils.nextInt(50);
					String dx = Integer.toString(50 + random);
					String dy = Integer.toString(20 + random);
					String bendpoints = "dx,dy,dx,dy;dx,-dy,dx,-dy";
					bendpoints = StringUtils.replace(bendpoints, "dx", dx);
					bendpoints = StringUtils.replace(bendpoints, "dy", dy);
					updateCommand.setElementAttribute(elem, "gr:bendpoints", bendpoints);
				}
			}
		}
	}

	/**
	 * False as soon as the super entity or any of its ancestors has a blank db:database or
	 * db:table.
	 */
	private boolean isValidGeneralization(Generalization syncGen) {
		IDomainClass superEntity = (IDomainClass) syncModel
				.getWebMLElementById(syncGen.getSuperEntityId());
		List<IDomainClass> entities = DomainClassHelper.getAncestorEntitiesAndSelf(superEntity);
		for (IDomainClass entity : entities) {
			if (StringUtils.isBlank(entity.valueOf("@db:database"))
					|| StringUtils.isBlank(entity.valueOf("@db:table"))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Ids beginning with "#" are looked up in idMap and give null when nothing was created for
	 * them yet; any other id is returned as it is.
	 */
	private String getId(String syncId) {
		if (syncId.startsWith("#")) {
			return idMap.get(syncId);
		}
		return syncId;
	}
}
