/*
 * Checks sync-tree nodes before database changes are made and returns the first problem found as
 * an error or warning result, or null when the node passes. The constructor copies the target
 * database element, the known schema names, the database type's name-length limits and the
 * Hibernate dialect from the sync model, and the checks read these fields. validate picks a check
 * from the node's type and its incoming or outgoing status. Packages are walked into their
 * entities and nested packages, and derived nodes are checked as views. Each check runs its tests
 * in a fixed order and stops at the first one that fails, so a later problem only shows once the
 * earlier ones pass.
 */
package com.cyderex.ide.ui.dbsync;

import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.derivation.DerivationPlugin;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.dbsync.model.Attribute;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;
import com.cyderex.ide.ui.dbsync.model.DataServices;
import com.cyderex.ide.ui.dbsync.model.Entity;
import com.cyderex.ide.ui.dbsync.model.EntityPackage;
import com.cyderex.ide.ui.dbsync.model.ForeignKey;
import com.cyderex.ide.ui.dbsync.model.Index;
import com.cyderex.ide.ui.dbsync.model.JobStore;
import com.cyderex.ide.ui.dbsync.model.Relationship;
import com.cyderex.ide.ui.dbsync.model.SyncNode;
import com.cyderex.ide.ui.dbsync.model.TableBasedNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.dialect.Dialect;

public class ModelValidator {
	
	private IDatabase db;
	private List<String> schemaNames;
	private IDBType dbType;
	private Dialect sqlDialect;
	
	public ModelValidator(DBSyncModel synchModel) {
		this.db = synchModel.getDatabase();
		this.schemaNames = synchModel.getSchemaNames();
		this.dbType = synchModel.getDatabaseType();
		this.sqlDialect = synchModel.getDialect();
	}
	
	/**
	 * Result of a single check: isError is true for an error and false for a warning. A passing
	 * check returns null rather than an instance.
	 */
	public class ValidationResult {

		public final boolean isError;
		public final String msg;
		
		public ValidationResult(boolean isError, String msg) {
			this.isError = isError;
			this.msg = msg;
		}
	}
	
	/**
	 * Pairs a node with its result so that both can be reported together; as an inner class it can
	 * only be created through a ModelValidator instance.
	 */
	public class ValidationException extends Exception {

		public final ValidationResult cause;
		public final SyncNode node;
		
		public ValidationException(SyncNode node, ValidationResult cause) {
			this.node = node;
			this.cause = cause;
		}
	}
	
	/**
	 * Packages are handled before the status test, so they are walked whatever their status. For
	 * outgoing nodes the derived test comes before the type tests, so a derived entity or
	 * relationship is checked as a view and not as a table. The cast assumes that derived nodes
	 * are TableBasedNode. Any other status or node type yields null.
	 */
	public ValidationResult validate(SyncNode node) {
		if (node instanceof EntityPackage) {
			return validatePackage((EntityPackage) node);
		}
		if (Constants.Status.IN == node.getStatus()) {
			if (node instanceof Entity) {
				return validateIncomingEntity((Entity) node);
			}
		} else if (Constants.Status.OUT == node.getStatus()) {
			if (SyncNode.isDerived(node)) {
				return validateOutgoingView((TableBasedNode) node);
			}
			if (node instanceof Entity) {
				return validateOutgoingEntity((Entity) node);
			}
			if (node instanceof Attribute) {
				return validateOutgoingAttribute((Attribute) node);
			}
			if (node instanceof Relationship) {
				return validateOutgoingRelationship((Relationship) node);
			}
			if (node instanceof ForeignKey) {
				return validateFK((ForeignKey) node);
			}
			if (node instanceof Index) {
				return validateIndex((Index) node);
			}
			if (node instanceof JobStore) {
				return validateJobStoreMapping((JobStore) node);
			}
			if (node instanceof DataServices) {
				return validateDataServicesMapping((DataServices) node);
			}
		}
		return null;
	}
	
	/**
	 * Depth-first walk that checks entities before subpackages and returns the first non-null
	 * result. A warning stops the walk just as an error does.
	 */
	private ValidationResult validatePackage(EntityPackage pkg) {
		// Validate the package entities
		for (Entity e : pkg.getEntities()) {
			ValidationResult vr = validate(e);
			if (vr != null) {
				return vr;
			}
		}
		// Validate inner packages
		for (EntityPackage p : pkg.getPackages()) {
			ValidationResult vr = validate(p);
			if (vr != null) {
				return vr;
			}
		}		
		return null;
	}

	private ValidationResult validateJobStoreMapping(JobStore jobStore) {
		if (jobStore.isIncomplete()) {
			return getWarning("The Job Store mapping is incomplete, it will be replaced.");
		}
		return null;
	}

	private ValidationResult validateDataServicesMapping(DataServices dataServices) {
		if (dataServices.isIncomplete()) {
			return getWarning("The data-services mapping is incomplete, it will be replaced.");
		}
		return null;
	}
	
	/**
	 * Tests run in this order: name syntax, length, schema, an existing table, then job-store
	 * reservation. Only then are subclass entities let through. Root entities also need a key, and
	 * the key-less warning returns before the generalization foreign key is looked at.
	 */
	private ValidationResult validateOutgoingEntity(Entity entity) {
		String table = entity.getTable();
		if (StringUtils.isBlank(table) || !validateDBName(table)) {
			return getError("The table name is not valid.");
		}
		if (table.length() > dbType.getNameMaxLength()) {
			return getError("The table name '" + table +
					"' is too long (max " + dbType.getNameMaxLength() + " characters).");
		}
		// Validate schema
		ValidationResult vr = validateSchema(entity);
		if (vr != null) {
			return vr;
		}
		String qName = entity.getQualifiedTable();
		if (entity.getSyncModel().tableExists(qName)) {
			return getError("The table '" + qName +
					"' is already present into the database.");
		}
		// The qualified name is upper-cased before the lookup, so it matches reserved table names
		// held in upper case, whatever case the user typed.
		if (DBSyncHelper.getJobStoreTables(db)
				.contains(qName.toUpperCase())) {
			return getError("The table '" + qName +
					"' is reserved to the job store mapping.");
		}
		// Only root entities are validated (when generalization == null)
		if (entity.getGeneralization() != null) {
			return null;
		}
		boolean keyAttributeFound = false;
		for (Attribute attribute : entity.getAttributes()) {
			if (attribute.isKey()) {
				keyAttributeFound = true;
				break;
			}
		}
		if (!keyAttributeFound) {
			return getWarning("There are no key attributes defined, " +
					"the table will created without the primary key.");
		}
		ForeignKey fk = entity.getGeneralizationForeignKey();
		// A foreign key scheduled for removal is skipped, and any specific foreign-key message is
		// replaced by a generic one.
		if (fk != null && fk.getOperation() != Constants.Operation.REMOVE) {
			if (validateFK(fk) != null) {
				return getError("Invalid relationship foreign keys.");
			}
		}
		return null;
	}
	
	private ValidationResult validateOutgoingAttribute(Attribute attribute) {
		String column = attribute.getColumn();
		if (StringUtils.isBlank(column) || !validateDBName(column)) {
			return getError("The column name is not valid.");
		}
		if (column.length() > dbType.getNameMaxLength()) {
			return getError("The column name '" + column +
					"' is too long (max " + dbType.getNameMaxLength() + " characters).");
		}
		// Validate unique columns
		Entity entity = attribute.getParent();
		String qTable = entity.getQualifiedTable();
		if (entity.getSyncModel().columnExists(qTable, column)) {
			return getError("The column '" + column +
					"' is already present into the table '" + qTable + "'");			
		}
		// The list is copied and the attribute itself is removed, so its own column does not count
		// as a clash. The comparison ignores case: a column "Name" clashes with another
		// attribute's "NAME".
		List<Attribute> attributes = new ArrayList<>(
				entity.getAttributes());
		attributes.remove(attribute);
		for (Attribute attr : attributes) {
			if (column.equalsIgnoreCase(attr.getColumn())) {
				return getError("The column name '" + column +
						"' is already used by the attribute " + 
						attr.getNameAndId());
			}
		}
		// System columns are matched against the upper-cased column name.
		if (attribute.getSyncModel()
				.getSystemColumns().contains(column.toUpperCase())) {
			return getError("The column name '" + column +
					"' is a reserved system column.");
		}
		// Validate BLOB column name
		if (attribute.getWebmlType().equals(DomainModelHelper.AttributeType.BLOB.getName())
				&& "database".equals(attribute.getBlobStorageType())) {
			column = attribute.getBlobColumn();
			if (StringUtils.isBlank(column) || !validateDBName(column)) {
				return getError("The BLOB column name is not valid.");
			}
		}
		// Validate ID Generator
		if (attribute.isKey() && attribute.getIdGenerator() != null) {
			// The chosen generator must be one of those the dialect offers for the attribute's SQL
			// type; generators are compared by reference.
			int sqlType = attribute.getSqlType();
			DomainModelHelper.IDGenerator[] idGenerators = 
					DomainModelHelper.getIDGenerators(sqlType, sqlDialect);
			boolean found = false;
			for (DomainModelHelper.IDGenerator idGen : idGenerators) {
				if (attribute.getIdGenerator() == idGen) {
					found = true;
					break;
				}				
			}
			if (!found) {
				return getError("The selected ID generator is invalid.");
			}
			// The SEQUENCE generator also needs a sequence name that passes the same syntax test
			// as table names.
			if (DomainModelHelper.IDGenerator.SEQUENCE == attribute.getIdGenerator()) {
				String sequenceName = attribute.getSequenceName();
				if (StringUtils.isBlank(sequenceName) ||
						!validateDBName(sequenceName)) {
					return getError("Provide a valid sequence name or select one " +
							"of the available sequences.");
				}
			}
		}
		return null;
	}
	
	private ValidationResult validateOutgoingRelationship(Relationship rel) {
		// Only bridge-table relationships are checked; any other relationship yields null.
		if (rel.isBridgeTable()) {
			String table = rel.getTable();
			if (StringUtils.isBlank(table) || !validateDBName(table)) {
				return getError("The relationship bridge table name is not valid.");
			}
			if (table.length() > dbType.getNameMaxLength()) {
				return getError("The table name '" + table +
						"' is too long (max " + dbType.getNameMaxLength() + " characters).");
			}
			// Validate schema
			ValidationResult vr = validateSchema(rel);
			if (vr != null) {
				return vr;
			}
			String qName = rel.getQualifiedTable();
			if (rel.getSyncModel().tableExists(qName)) {
				return getError("The table '" + qName +
						"' is already present into the database.");
			}
			// Validate foreign keys
			boolean fkInvalid = false;
			ForeignKey fk1 = rel.getRole1().getForeignKey();
			ForeignKey fk2 = rel.getRole2().getForeignKey();
			// The role 1 key is checked first, and the role 2 key only if role 1 passes. Keys
			// marked for removal are ignored, and either failure gives the same message.
			fkInvalid = fk1 != null && fk1.getOperation() != Constants.Operation.REMOVE
					&& validateFK(fk1) != null; 
			if (!fkInvalid) {
				fkInvalid = fk2 != null && fk2.getOperation() != Constants.Operation.REMOVE
						&& validateFK(fk2) != null;
			}
			if (fkInvalid) {
				return getError("Invalid relationship foreign keys."); 
			}
			// Validate foreign key indices
			boolean fkiInvalid = false;
			Index fki1 = rel.getRole1().getForeignKeyIndex();
			Index fki2 = rel.getRole2().getForeignKeyIndex();
			// Same short-circuit as for the foreign keys, applied to the two foreign-key indices.
			fkiInvalid = fki1 != null && fki1.getOperation() != Constants.Operation.REMOVE
					&& validateIndex(fki1) != null; 
			if (!fkiInvalid) {
				fkiInvalid = fki2 != null && fki2.getOperation() != Constants.Operation.REMOVE
						&& validateIndex(fki2) != null;
			}
			if (fkiInvalid) {
				return getError("Invalid relationship foreign key indices."); 
			}
		} 
		return null;
	}
	
	private ValidationResult validateFK(ForeignKey relFK) {
		String fk = relFK.getName();
		if (StringUtils.isBlank(fk) || !validateDBName(fk)) {
			return getError("The foreign key name is not valid.");
		}
		// Foreign keys are limited by the constraint-name maximum, not the table/column name
		// maximum.
		if (fk.length() > dbType.getConstraintNameMaxLength()) {
			return getError("The foreign key name '" + fk +
					"' is too long (max " + dbType.getConstraintNameMaxLength() + " characters).");
		}
		return null;
	}
	
	private ValidationResult validateIndex(Index index) {
		String indexName = index.getName();
		if (StringUtils.isBlank(indexName) || !validateDBName(indexName)) {
			return getError("The index name is not valid.");
		}
		if (indexName.length() > dbType.getConstraintNameMaxLength()) {
			return getError("The index name '" + indexName +
					"' is too long (max " + dbType.getConstraintNameMaxLength() + " characters).");
		}
		return null;
	}
	
	private ValidationResult validateOutgoingView(TableBasedNode node) {
		// Validate error string
		String error = node.getError();
		// An error already stored on the node is returned straight away, before any other test.
		if (error != null) {
			return getError(error);
		}
		// Validate derivation query
		try {
			// Building the readable derivation query serves as a parse test: any exception marks
			// the query as malformed. The message is stored on the node so that it is still there
			// on later calls.
			IMFElement mfelement = db.getElementById(node.getId());
			DerivationPlugin.getUserFriendlyDerivationQuery(mfelement);
		}
		catch(Exception e) {
			node.setError("The derivation query is not well formed.");
			return getError(node.getError());
		}
		Set<String> deps = node.getDependencies();
		// Check cyclic dependencies for relationships
		if (node instanceof Relationship) {
			IAssociation rel = (IAssociation) db.getElementById(node.getId());
			if (rel != null &&
					(deps.contains(rel.valueOf("AssociationRole1/@id")) ||
							deps.contains(rel.valueOf("AssociationRole2/@id")))) {
				node.setError("Cyclic dependency found in the derived query.");
				return getError(node.getError());				
			}
		}
		// Check for invalid nodes in the dependencies list
		for (String depId : deps) {
			if (db.getElementById(depId) == null) {
				StringBuffer msg = new StringBuffer();
				// A dependency id such as "C1#age" refers to attribute "age" of element "C1". The
				// index must be above zero, so an id starting with '#' gets the generic message.
				// If C1 resolves to a domain class, the message names the missing attribute and
				// the class.
				if (depId.indexOf("#") > 0) {
					String parentId = StringUtils.substringBefore(depId, "#");
					IMFElement depElem = db.getElementById(parentId);
					if (depElem instanceof IDomainClass) {
						msg.append("The derivation query references the attribute '" + 
								StringUtils.substringAfter(depId, "#"));
						msg.append("' which is not defined for the class '" + 
								DBSyncHelper.getNameOrId(depElem) + "'.");
					} else {
						msg.append("The derivation query references the invalid node '" + 
								depId + "'.");						
					}
				} else {
					msg.append("The derivation query references the invalid node '" + 
							depId + "'.");
				}					
				node.setError(msg.toString());
				return getError(node.getError());
			}
		}
		// Validate table name
		String view = node.getTable();
		if (StringUtils.isBlank(view) || !validateDBName(view)) {
			return getError("The view name is invalid.");
		}
		if (view.length() > dbType.getNameMaxLength()) {
			return getError("The view name '" + view +
					"' is too long (max " + dbType.getNameMaxLength() + " characters).");
		}
		// Validate schema
		ValidationResult vr = validateSchema(node);
		if (vr != null) {
			return vr;
		}
		// Validate view name
		String qView = node.getQualifiedTable();
		// An existing view is only a warning, because the view will be replaced.
		if (node.getSyncModel().tableExists(qView)) {
			return getWarning("The view '" + qView + "'" +
					" is already present into the database, it will be replaced.");
		}
		// The stored error is cleared only after every test has passed.
		node.setError(null);
		return null;
	}

	/**
	 * Incoming entities are only checked for at least one key attribute.
	 */
	private ValidationResult validateIncomingEntity(Entity entity) {
		boolean keyAttributeFound = false;
		for (Attribute a : entity.getAttributes()) {
			if (a.isKey()) {
				keyAttributeFound = true;
				break;
			}
		}
		if (!keyAttributeFound) {
			return getWarning("The incoming entity has no key attributes defined.");
		}
		return null;
	}
	
	private ValidationResult validateSchema(TableBasedNode node) {
		String schema = node.getSchema();
		// This applies only when the model has known schema names and the node names none. The
		// fallback is the database's @schema attribute: if it is blank that is an error, otherwise
		// a warning naming the default.
		if (schemaNames.size() > 0 && StringUtils.isBlank(schema)) {
			if (StringUtils.isBlank(db.valueOf("@schema"))) {  
				return getError("The schema name is missing.");
			}
			return getWarning("No explicit schema name specified, " +
					"the default is '" + db.valueOf("@schema") + "'");
		}
		return null;
	}
	
	// Check name validity
	public static boolean validateDBName(String name) {
		// A name is valid only when normalizing it leaves it unchanged apart from case. A null
		// name would throw, so callers test isBlank first.
		return name.equalsIgnoreCase(DBSyncHelper
				.normalizeDBElementName(name, true));
	}

	// Error result builder
	private ValidationResult getError(String msg) {
		return new ValidationResult(true, msg);
	}
	
	// Warning result builder
	private ValidationResult getWarning(String msg) {
		return new ValidationResult(false, msg);
	}
	
}
