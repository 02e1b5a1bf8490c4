/*
 * Prepares a web project's domain model for deployment by mapping database-stored volatile classes
 * onto generated in-memory databases and then regenerating the schema of those databases.
 * updateProject first handles imported data (WEBMODEL, MODULE, BPM) or adds a data-services
 * delete-history class, then does a local pass, then synchronizes each database of the volatile
 * type, and finally rewrites simple calculated formulas. The order matters: a delete-history class
 * created without a database is marked as database-stored volatile, so the local pass can map it,
 * and processDatabase only sees elements already mapped to a volatile database. Model changes go
 * through MF operations or the shared WebProjectUpdater, on which added elements and undo
 * operations are registered.
 */
package com.cyderex.ide.deploy.core;

import com.google.common.io.Files;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.CreateMFOperation;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.ide.core.DomainClassHelper;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.derivation.DerivationPlugin;
import com.cyderex.ide.derivation.MappingProvider;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDataServices;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.dbsync.DBSyncHelper;
import com.cyderex.ide.ui.dbsync.ModelFactory;
import com.cyderex.ide.ui.dbsync.ProjectUpdater;
import com.cyderex.ide.ui.dbsync.SQLGenerator;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class DomainModelHandler {
	
	/**
	 * The type name marks the databases this class generates and also selects which databases
	 * updateProject synchronizes and scripts.
	 */
	private static final String VOLATILE_DB_TYPE_NAME = "H2 (in-memory)"; //$NON-NLS-1$
	
	private final DeployContext context;
	private final IWebProject webProject;
	private final WebProjectUpdater updater;
	
	public DomainModelHandler(DeployContext context, WebProjectUpdater updater) {
		this.context = context;
		this.webProject = context.getRootElement();
		this.updater = updater;
	}

	public void updateProject() throws Exception {
		IDomainModel domainModel = webProject.getDomainModel();
		if(context.getProjectType() == ProjectType.WEBMODEL 
				|| context.getProjectType() == ProjectType.MODULE
				|| context.getProjectType() == ProjectType.BPM) {
			processEntities(domainModel,false);		
		} else {
			processDataServices(domainModel);
		}
		// The local pass runs for every project type, after the imported pass or the data-services
		// class has been added.
		processEntities(domainModel,true);
		List<IDatabase> databases = domainModel.selectElements("db:Database");
		for (IDatabase db : databases) {
			if(VOLATILE_DB_TYPE_NAME.equals(db.valueOf("@type"))) {
				// The script is saved only when the project is not ENTERPRISE and the database has
				// no ownerProjectId, so databases marked as imported by processEntities are
				// synchronized but not scripted.
				boolean saveSQL = context.getProjectType() != ProjectType.ENTERPRISE && Strings2.isBlank(db.valueOf("@ownerProjectId"));
				processDatabase(db, saveSQL);
			}
		}
		// Formulas are rewritten last, after every class has its final database mapping, because
		// the mapping database feeds the formula translation.
		for (IDomainClass entity : domainModel.getAllDomainClasses()) {
			for (IAttribute attribute : entity.getAttributeList()) {
				processAttribute(attribute);
			}
		}		
	}

	private void processDataServices(IDomainModel domainModel)
			throws CoreException {
		// Nothing is added when there are no data services or when they declare no service
		// classes.
		if (domainModel.getDataServices() == null || domainModel.getDataServices().getServiceClassList().isEmpty()) {
			return;
		}
		// The data-services database may be missing, giving a null dbId; addClass then makes the
		// class volatile instead of mapping it to a table.
		IDatabase db = (IDatabase) domainModel.getElementById(domainModel.getDataServices().valueOf("@db:dataServicesDatabase"));
		String dbId = db != null ? db.valueOf("@id") : null;
		Properties mappingProperties = getDataServicesMapping(db);
		String deleteHistoryClassName = "WRDeleteHistory"; //$NON-NLS-1$
		// Avoids a clash with an existing entity of that database whose name, after
		// toValidClassName, equals "WRDeleteHistory" ignoring case; the generated class is then
		// named "WRDeleteHistory_DEF".
		if (db != null) {
			List<IDomainClass> entities = DomainModelHelper.getEntities(db);
			for (IDomainClass domainClass : entities) {
				if (deleteHistoryClassName.equalsIgnoreCase(ClassHelper
						.toValidClassName(domainClass.valueOf("@name")))) {
					deleteHistoryClassName = deleteHistoryClassName + "_DEF"; //$NON-NLS-1$
					break;
				}
			}
		}
		// The id "DeleteHistory" and the attribute ids below are also the keys looked up in the
		// mapping properties for table and column names.
		IDomainClass deletedObjects = addClass(domainModel, "DeleteHistory", deleteHistoryClassName, dbId, mappingProperties);
		IAttribute oidAttribute = addAttribute(deletedObjects, "deleteHistoryOid", "OID", "integer", mappingProperties);
		// The OID attribute is the only one set as a key.
		new SetAttributeMFOperation(oidAttribute, "key", "true", webProject).execute();
		addAttribute(deletedObjects, "deleteHistoryObjectId", "objectId", "string", mappingProperties);
		addAttribute(deletedObjects, "deleteHistoryClassId", "classId", "string", mappingProperties);
		addAttribute(deletedObjects, "deleteHistoryDeletedAt", "deletedAt", "timestamp", mappingProperties);
	}

	/**
	 * Returns empty properties when there is no database, its type is unknown, the type has no
	 * data-services SQL file, or the bundle has no matching mapping entry; callers then set no
	 * table or column names.
	 */
	private Properties getDataServicesMapping(IDatabase db) throws CoreException {
		Properties props = new Properties();
		if (db == null) {
			return props;
		}
		IDBType dbType = DBPlugin.getDefault().getDBConfig().getDBTypeByName(db.valueOf("@type"));
		if (dbType == null) {
			return props;
		}
		String mappingFileName = dbType.getDataServicesSQLFileName();
		if (mappingFileName == null) {
			return props;
		}
		IDataServices dataServices = db.getWebProject().getDomainModel().getDataServices();
		mappingFileName = mappingFileName.replace(".sql", ".mapping");
		// The schema comes from the data services or else from the database, and the prefix
		// defaults to "WR_"; with schema "APP" the qualified prefix is "APP.WR_", while an empty
		// schema gives ".WR_", which the check below cuts to "WR_".
		String jobSchema = StringUtils.defaultIfEmpty(dataServices.valueOf("@db:dataServicesSchema"), db.valueOf("@schema"));
		String tablePrefix = StringUtils.defaultIfEmpty(dataServices.valueOf("@db:dataServicesTablePrefix"), "WR_");
		String qtablePrefix = jobSchema + '.' + tablePrefix;
		if (qtablePrefix.startsWith(".")) {
			qtablePrefix = qtablePrefix.substring(1);
		}
		Bundle bundle = Platform.getBundle("com.cyderex.commons.db");
		URL url = bundle.getEntry(mappingFileName);
		InputStream inStream = null;
		if (url == null) {
			return props;
		}
		try {
			inStream = url.openStream();
			props.load(inStream);
			for (Object key : props.keySet()) {
				String value = props.getProperty((String) key);
				// Each mapping value may contain the ${QTABLE_PREFIX} placeholder, which is
				// replaced by the qualified prefix built above.
				value = StringUtils.replace(value, "${QTABLE_PREFIX}", qtablePrefix);
				props.setProperty((String) key, value);
			}
			return props;
		} catch (Throwable t) {
			throw new CoreException(Statuses.getErrorStatus(t, "Cannot parse data-services mapping file " + mappingFileName, bundle));
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					// nothing more to do
				}
			}
		}
	}

	private IDomainClass addClass(IDomainModel domainModel, String id,
			String name, String db, Properties mappingProperties) {
		IDomainClass domainClass = new CreateMFOperation<IDomainClass>(IDomainClass.class, "webml").execute();
		new AddChildMFOperation(domainClass, domainModel, null, webProject).execute();
		new SetAttributeMFOperation(domainClass, "id", id, webProject).execute();
		new SetAttributeMFOperation(domainClass, "name", name, webProject).execute();
		// With a database, the mapped table name is split at the first dot when that dot is not at
		// the start, so "APP.WR_DELETE_HISTORY" sets schema "APP" and table "WR_DELETE_HISTORY";
		// without a dot the whole value is the table and no schema is set.
		if (db != null) {
			String table = mappingProperties.getProperty(id);
			String schema = null;
			if (table != null) {
				int dotIndex = table.indexOf('.');
				if (dotIndex > 0) {
					schema = table.substring(0, dotIndex);
					table = table.substring(dotIndex + 1);
				}
			}
			new SetAttributeMFOperation(domainClass, "db:database", db, webProject).execute();
			if (!Strings2.isBlank(schema)) {
				new SetAttributeMFOperation(domainClass, "db:schema", schema, webProject).execute();
			}
			if (!Strings2.isBlank(table)) {
				new SetAttributeMFOperation(domainClass, "db:table", table, webProject).execute();
			}
		} else {
			new SetAttributeMFOperation(domainClass, "duration", "volatile", webProject).execute();
			new SetAttributeMFOperation(domainClass, "volatileScope", "application", webProject).execute();
			new SetAttributeMFOperation(domainClass, "volatileStorage", "database", webProject).execute();
		}
		updater.registerAddedElement(domainClass);
		return domainClass;
	}

	private IAttribute addAttribute(IDomainClass domainClass, String id, String name, String type, Properties mappingProperties) {
		IAttribute attribute = new CreateMFOperation<IAttribute>(IAttribute.class, "webml").execute();
		new AddChildMFOperation(attribute, domainClass, null, webProject).execute();
		new SetAttributeMFOperation(attribute, "id", id, webProject).execute();
		new SetAttributeMFOperation(attribute, "name", name, webProject).execute();
		new SetAttributeMFOperation(attribute, "type", type, webProject).execute();
		// The column is looked up by the attribute id; a blank or absent value leaves the
		// attribute without db:column.
		String column = mappingProperties.getProperty(id);
		if (!Strings2.isBlank(column)) {
			new SetAttributeMFOperation(attribute, "db:column", column, webProject).execute();
		}
		updater.registerAddedElement(attribute);
		return attribute;
	}
	
	/**
	 * With local true, this handles classes whose element and every ancestor lack ownerProjectId;
	 * otherwise it handles imported ones. For WEBMODEL, MODULE and BPM, local database ids get a suffix
	 * so they differ from the imported ones, e.g. root id "p1" gives "session_vdb_p1".
	 */
	private void processEntities(IDomainModel domainModel, boolean local) {
		// These base ids are used unchanged for WEBPROJECT, DATAMODEL and ENTERPRISE, and for the
		// imported pass.
		String sessionVdbId = "session_vdb";
		String appVdbId = "application_vdb";
		String dataModelProjectId = null;
		if(context.getProjectType() == ProjectType.WEBMODEL 
				|| context.getProjectType() == ProjectType.MODULE
				|| context.getProjectType() == ProjectType.BPM) {
			// imported data model: remember the project that owns it
			dataModelProjectId = domainModel.getElementById("User").valueOf("@ownerProjectId");
			if(local) {
				String suffix = "_" + context.getRootElement().valueOf("@id");
				sessionVdbId = sessionVdbId + suffix;
				appVdbId = appVdbId + suffix;
			} 
		}
		boolean appDBRequired = false;
		boolean userDBRequired = false;
		// Only volatile classes stored in a database are touched, and only those whose locality
		// matches the pass.
		for (IDomainClass entity : domainModel.getAllDomainClasses()) {
			if(DomainModelHelper.isVolatile(entity) && "database".equals(entity.valueOf("@volatileStorage"))) {
				if(local == isLocalDataModelElement(entity)) {
					// Application scope goes to the application database; any other scope goes to
					// the session database and also gets an owner-id attribute.
					if("application".equals(entity.valueOf("@volatileScope"))) {
						updater.setAttribute(entity, "db:database", appVdbId);
						appDBRequired = true;
					} else {
						updater.setAttribute(entity, "db:database", sessionVdbId);
						createOwnerIdAttribute(entity);
						userDBRequired = true;
					}
					// The class is switched to persistent but flagged volatileDB, so it is mapped
					// as a table of the in-memory database.
					updater.setAttribute(entity, "duration", "persistent");
					updater.setAttribute(entity, "volatileDB", "true");
					// Outgoing relationships get the same database as their class so they are
					// synchronized with it.
					for (IAssociation rel : DomainClassHelper.getAllOutgoingRelationships(entity)) {
						updater.setAttribute(rel, "db:database", entity.valueOf("@db:database"));
					}
				}
			}
		}
		// For these types the two databases are added even when no class needs them; updateProject
		// calls this method only with local true for them, so each is added once.
		boolean forceVolatileDBPresence = context.getProjectType() == ProjectType.WEBPROJECT
				|| context.getProjectType() == ProjectType.DATAMODEL
				|| context.getProjectType() == ProjectType.ENTERPRISE;
		if (userDBRequired || forceVolatileDBPresence) {
			IDatabase userDB = addVolatileDatabase(sessionVdbId, domainModel, "Session Volatile Database", "session");
			// Databases from the imported pass get the owner project of the imported model, taken
			// from its "User" element, which later stops their SQL from being saved.
			if(!local) {
				updater.setAttribute(userDB, "ownerProjectId", dataModelProjectId);
			}
		}
	    if (appDBRequired || forceVolatileDBPresence) {
			IDatabase appDB = addVolatileDatabase(appVdbId, domainModel, "Application Volatile Database", "application");
			if(!local) {
				updater.setAttribute(appDB, "ownerProjectId", dataModelProjectId);
			}
		}
	}

	private void createOwnerIdAttribute(IDomainClass entity) {
		// Subclasses are skipped; only classes without a generalization get the attribute.
		if(entity.getGeneralization() != null) {
			return;
		}
		List<IAttribute> keyAttributes = DomainClassHelper.getKeyAttributes(entity);
		// The owner id joins the key when the class has no single key attribute or its only key is
		// assigned or string-typed; otherwise it is a plain attribute.
		boolean primaryKey = keyAttributes.size() != 1 
				|| "assigned".equals(keyAttributes.get(0).valueOf("@db:idGenerator"))
				|| "string".equals(keyAttributes.get(0).valueOf("@type"));
		IAttribute attr = new CreateMFOperation<IAttribute>(IAttribute.class, "webml").execute();
		updater.registerAddedElement(attr);
		// The id combines the class id with its hash, e.g. class "c1" gives "c1#ownerId" followed
		// by the hashCode of "c1".
		new SetAttributeMFOperation(attr, "id", entity.valueOf("@id")+"#ownerId"+entity.valueOf("@id").hashCode(), webProject).execute();
		new SetAttributeMFOperation(attr, "name", "WROWNERID", webProject).execute();
		new SetAttributeMFOperation(attr, "type", "integer", webProject).execute();
		new SetAttributeMFOperation(attr, "ownerId", "true", webProject).execute();
		if(primaryKey) {
			new SetAttributeMFOperation(attr, "key", "true", webProject).execute();
		}
		new AddChildMFOperation(attr, entity, null, webProject).execute();
	}

	private boolean isLocalDataModelElement(IMFElement element) {
		// Checks whether the element and all its ancestors have no owner project,
		// i.e. they belong to this project
		if(!StringUtils.isBlank(element.valueOf("@ownerProjectId"))) {
			return false;
		}
		// Recurses up the parent chain, returning false at the first element with an owner project
		// and true after the root.
		element = element.getParentElement();
		if(element != null) {
			return isLocalDataModelElement(element);
		}
		return true;
	}
	
	private void processAttribute(IAttribute attribute) {
		// Only simple calculated attributes are translated, using the mapping database of the
		// attribute.
		if(DomainModelHelper.isSimpleCalculated(attribute)) {
			try {
				MappingProvider mp = new MappingProvider(DomainModelHelper.getMappingDatabase(attribute));
				String formula = DerivationPlugin.getAttributeFormula(attribute, mp);
				if(!StringUtils.isBlank(formula)) {
					// A formula "a+b" is stored as "(a+b)"; a blank result is stored as the empty
					// string literal "''".
					updater.setAttribute(attribute, "formula", '('+formula+')');
				} else {
					updater.setAttribute(attribute, "formula", "''");					
				}
			} catch (Exception e) {
				// A failure is printed and leaves this attribute's formula unchanged; processing
				// goes on with the remaining attributes.
				e.printStackTrace();
			}
		}
	}	
	
	public IDatabase addVolatileDatabase(String id, IDomainModel dataModel, String name, String scope) {
		IDatabase db = new CreateMFOperation<IDatabase>(IDatabase.class, "webml").execute();
		updater.setAttribute(db, "id", id);
		// The id is set before the database is added to the model.
		new AddChildMFOperation(db, dataModel, null, webProject).execute();
		updater.setAttribute(db, "name", name);
		updater.setAttribute(db, "type", VOLATILE_DB_TYPE_NAME);
		IDBType dbType = DBPlugin.getDefault().getDBConfig().getDBTypeByName(VOLATILE_DB_TYPE_NAME);
		// The connection URL is the sample URL of the volatile type with the database id appended.
		updater.setAttribute(db, "url", dbType.getSampleURL()+id);
		updater.setAttribute(db, "connectionProvider", "com.cyderex.rtx.hibernate.VolatileConnectionProvider");
		updater.setAttribute(db, "duration", "volatile");
		updater.setAttribute(db, "scope", scope);
		
		String connectionCount = null;
		// The connection count is read from the data model, which is now the parent; when empty it
		// defaults to "15".
		if("application".equals(scope)) {
			connectionCount = db.getParentElement().valueOf("@volatileApplicationConnectionCount");
		} else {
			connectionCount = db.getParentElement().valueOf("@volatileSessionConnectionCount");
		}
		updater.setAttribute(db, "connectionCount", StringUtils.defaultIfEmpty(connectionCount, "15"));
		updater.registerAddedElement(db);
		// Each new database gets an empty metadata child.
		IDBMetaData dbMetaData = new CreateMFOperation<IDBMetaData>(IDBMetaData.class, "webml").execute();
		new AddChildMFOperation(dbMetaData, db, null, webProject).execute();
		return db;
	}

	private void processDatabase(final IDatabase db, boolean saveSQL) throws Exception {
		// The factory accepts only elements whose mapping database is this exact database, and
		// treats every scope as valid.
		ModelFactory modelFactory = new ModelFactory(db, null, null) {
			
			@Override
			protected boolean acceptElement(IMFElement element) {
				if (DomainModelHelper.getMappingDatabase(element) == db) {
					return true;
				}
				return false;
			}
			
			@Override
			protected boolean isValidScope(IMFElement element) {
				return true;
			}
		};
		DBSyncModel syncModel = modelFactory.createSynchronizationModel();
		// Everything is exported so the generated SQL creates the whole schema.
		syncModel.exportAll();
		
		SQLGenerator sqlGenerator = new SQLGenerator(syncModel);
		sqlGenerator.setFailOnError(true);
		sqlGenerator.setCollapseRelationshipStatements(true);
		sqlGenerator.setUseFixedNames(true);
		sqlGenerator.generateSQL(new NullProgressMonitor());
		// The script goes to a temporary file registered as a deploy resource: at the root for
		// DATAMODEL, else e.g. "WEB-INF/classes/session_vdb.prepare.sql".
		if(saveSQL) {
			StringBuffer buf = DBSyncHelper.getSQLScript(sqlGenerator.getSQLStatements());
			File tempFile = File.createTempFile("vdb-" + db.valueOf("@id") + "-temp", ".sql");
			String targetLocation = null;
			if (context.getProjectType() == ProjectType.DATAMODEL) {
				targetLocation = db.valueOf("@id")+".prepare.sql"; 
			} else {
				targetLocation = "WEB-INF/classes/"+db.valueOf("@id")+".prepare.sql";				
			}
			Files.write(buf.toString(), tempFile, Charset.defaultCharset());
			context.registerResource(targetLocation, tempFile);
			context.registerTempFile(tempFile);
		}
		// Applies the synchronization model back to the project; its undo operations are handed to
		// the shared updater.
		ProjectUpdater projectUpdater = new ProjectUpdater(syncModel);
		projectUpdater.updateProject(true);
		updater.registerUndoOperations(projectUpdater.getUndoOperations());
	}
	
}
