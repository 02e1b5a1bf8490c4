/*
 * Static helpers over the IDE's data model. They walk entity generalization chains to collect
 * attributes and relationship roles. They resolve the database, schema, table and column an
 * element maps to by climbing parent elements and following simple imported derivations. They read
 * refreshed database metadata (tables, columns, schemas, sequences) through XPath queries. Two
 * maps, built once at class load, translate attribute type names to java.sql.Types codes and back,
 * and the ID generators offered for an attribute combine its column metadata with a Hibernate
 * Dialect's capabilities. getAncestorEntitiesAndSelf, isSimpleDerived and getImportedAttribute are
 * the building blocks many other methods call.
 */
package com.cyderex.ide.core;

import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IColumn;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IJoinColumn;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.model.IRelationshipRole1;
import com.cyderex.ide.model.ISchema;
import com.cyderex.ide.model.ISequence;
import com.cyderex.ide.model.ITable;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.hibernate.dialect.Dialect;

/**
 * Helper class to manage data model.
 */
public class DataModelHelper {
	/**
	 * The fallback suffix for selected database field types
	 */
	public static final String FALLBACK_SUFFIX = "_fallback";

	/**
	 * The helper class to deal and manage available attribute types
	 */
	public static enum AttributeType {
		/** Blob*/
		BLOB("blob", false), 
		/** Boolean*/
		BOOLEAN("boolean", true), 
		/** Date*/
		DATE("date", true), 
		/** Decimal*/
		DECIMAL("decimal", true), 
		/** Float*/
		FLOAT("float", true), 
		/** Integer*/
		INTEGER("integer", true), 
		/** Password*/
		PASSWORD("password", false), 
		/** String*/
		STRING("string", false), 
		/** Text*/
		TEXT("text", false), 
		/** Time*/
		TIME("time", true), 
		/** Timestamp*/
		TIMESTAMP("timestamp", true), 
		/** URL*/
		URL("url", false);
		/**
		 * Lowercase type name as stored in model attributes; the static initializer copies it into
		 * ATTR_TYPES and uses it as the key of the SQL type mappings.
		 */
		private String name;
		/**
		 * Whether values of this type accept a locale-specific format pattern; true here for
		 * boolean, date, decimal, float, integer, time and timestamp.
		 */
		private boolean supportsLocalePattern;
		AttributeType(String name, boolean supportsLocalePattern) {
			this.name = name;
			this.supportsLocalePattern = supportsLocalePattern;
		}
		/**
		 * Returns the attribute type
		 * @return 
		 */
		public String getName() {
			return name;
		}
		/**
		 * supportsLocalePattern(String) reads the same flag by type name, so the two answers
		 * always agree.
		 */
		public boolean supportsLocalePattern() {
			return supportsLocalePattern;
		}
	};

	/**
	 * The helper class to deal and manage derivation query prefixes
	 */
	public static enum DERIVATION_QUERY_PREFIX {
		/** Simple imported*/
		SIMPLE_IMPORTED_ATTRIBUTE("simpleImported"),
		/** Complex imported*/
		IMPORTED_ATTRIBUTE("complexImported"), 
		/** Constant*/
		CONSTANT_ATTRIBUTE("constant"), 
		/** Calculated*/
		CALCULATED_ATTRIBUTE("calculated"), 
		/** Manually*/
		MANUALLY("manually"), 
		/** Derived*/
		DERIVED_ENTITY("derived"),
		/** Imported*/
		IMPORTED_RELATIONSHIP("imported"), 
		/** New*/
		NEW_RELATIONSHIP("new");
		
		/** The generated prefix*/
		public final String prefix;
		
		/** The prefix using string match generator*/
		public final String prefixStringMatch;
		
		/**
		 * Every prefix is stored twice: as given, and with "::" appended.
		 */
		DERIVATION_QUERY_PREFIX(String prefix) {
			this.prefix = prefix;
			// Derivation queries are matched against this form, so "simpleImported::x" counts as
			// simple imported but "simpleImportedx" does not.
			this.prefixStringMatch = prefix + "::";
		}
	};
	
	/**
	 * The helper class to deal and manage database generators
	 */
	public static enum IDGenerator {
		/** Assigned*/
		ASSIGNED("Assigned", "assigned") ,
		/** GUID*/
		GUID("GUID (Database Generated Universal Identifier)", "guid") , 
		/** IDENTITY*/
		IDENTITY("Identity (auto increment)", "identity") , 
		/** INCREMENT*/
		INCREMENT("Increment (select max + 1)", "increment") , 
		/** SEQUENCE*/
		SEQUENCE("Sequence", "sequence") , 
		/** UUID*/
		UUID("UUID (Universal Identifier)", "uuid") ;
		/** The Label for the ID Generator*/
		public final String label;
		/** The Value for the ID Generator*/
		public final String value;
		
		/**
		 * label is the readable text and also the sort key in getIDGenerators(int, Dialect); value
		 * is the short lowercase identifier.
		 */
		IDGenerator(String label, String value) {
			this.label = label;
			this.value = value;
		}
	};

    /**
     * The available Blob storage types
     */
    public static final String[] BLOB_STORAGE_TYPES = new String[] {"file", "database"};
	
	/**
	 * The list of available attribute types
	 */
	public static final String[] ATTR_TYPES;
	static {
		// Only sized here; the later static block fills it. That block runs afterwards because
		// static initializers execute in textual order.
		ATTR_TYPES = new String[AttributeType.values().length];
	}

	/**
	 * The list of available attribute types supporting locale pattern
	 */
	public static final String[] ATTR_TYPES_I18N;

	/**
	 * Keyed by attribute type name, plus a "boolean_fallback" key for a second boolean code; read
	 * by getSQLCode and getIDGenerators(IAttribute).
	 */
	private static final Map<String, Integer> SQL_TYPES_MAPPING;
	
	/**
	 * Reverse direction, where several SQL codes collapse onto one type name (CHAR and VARCHAR
	 * both give string); read by getWebMLType.
	 */
	private static final Map<Integer, String> WEBML_TYPES_MAPPING;
	
	static {
		List<String> attrTypesI18N = new ArrayList<String>();
		int i = 0;
		// values() yields declaration order, so ATTR_TYPES runs from blob to url. i indexes the
		// array sized earlier to exactly values().length.
		for (AttributeType type: AttributeType.values()) {
			ATTR_TYPES[i++] = type.getName();
			if (type.supportsLocalePattern())
				attrTypesI18N.add(type.getName());
		}
		// Passing the shared empty array lets toArray allocate a String[] of the right size.
		ATTR_TYPES_I18N = attrTypesI18N.toArray(ArrayUtils.EMPTY_STRING_ARRAY);

		SQL_TYPES_MAPPING = new HashMap<String, Integer>();
		SQL_TYPES_MAPPING.put(AttributeType.DECIMAL.getName(), 2 /* Types.NUMERIC */);
		SQL_TYPES_MAPPING.put(AttributeType.BLOB.getName(), 12 /* Types.VARCHAR */);
		SQL_TYPES_MAPPING.put(AttributeType.BOOLEAN.getName(), -7 /* Types.BIT */);
		// FALLBACK_SUFFIX gives boolean a second code, BOOLEAN (16), beside its default BIT (-7);
		// no other type has a fallback entry here.
		SQL_TYPES_MAPPING.put(AttributeType.BOOLEAN.getName()+FALLBACK_SUFFIX, 16 /* Types.BOOLEAN */);
		SQL_TYPES_MAPPING.put(AttributeType.DATE.getName(), 91 /* Types.DATE */);
		SQL_TYPES_MAPPING.put(AttributeType.FLOAT.getName(), 8 /* Types.DOUBLE */);
		SQL_TYPES_MAPPING.put(AttributeType.INTEGER.getName(), 4 /* Types.INTEGER */);
		SQL_TYPES_MAPPING.put(AttributeType.PASSWORD.getName(), 12 /* Types.VARCHAR */);
		SQL_TYPES_MAPPING.put(AttributeType.STRING.getName(), 12 /* Types.VARCHAR */);
		SQL_TYPES_MAPPING.put(AttributeType.TEXT.getName(), 2005 /* Types.CLOB */);
		SQL_TYPES_MAPPING.put(AttributeType.TIME.getName(), 92 /* Types.TIME */);
		SQL_TYPES_MAPPING.put(AttributeType.TIMESTAMP.getName(), 93 /* Types.TIMESTAMP */);
		SQL_TYPES_MAPPING.put(AttributeType.URL.getName(), 12 /* Types.VARCHAR */);
		
		// see java.sql.Types
		WEBML_TYPES_MAPPING = new HashMap<Integer, String>();
		// BIGINT maps to decimal rather than integer.
		WEBML_TYPES_MAPPING.put(-5 /* Types.BIGINT */, AttributeType.DECIMAL.getName());
		WEBML_TYPES_MAPPING.put(-7 /* Types.BIT */, AttributeType.BOOLEAN.getName());
		WEBML_TYPES_MAPPING.put(2004 /* Types.BLOB */, AttributeType.BLOB.getName());
		WEBML_TYPES_MAPPING.put(16 /* Types.BOOLEAN */, AttributeType.BOOLEAN.getName());
		WEBML_TYPES_MAPPING.put(1 /* Types.CHAR */, AttributeType.STRING.getName());
		WEBML_TYPES_MAPPING.put(2005 /* Types.CLOB */, AttributeType.TEXT.getName());
		WEBML_TYPES_MAPPING.put(91 /* Types.DATE */, AttributeType.DATE.getName());
		WEBML_TYPES_MAPPING.put(3 /* Types.DECIMAL*/, AttributeType.DECIMAL.getName());
		WEBML_TYPES_MAPPING.put(8 /* Types.DOUBLE */, AttributeType.FLOAT.getName());
		WEBML_TYPES_MAPPING.put(6 /* Types.FLOAT */, AttributeType.FLOAT.getName());
		WEBML_TYPES_MAPPING.put(4 /* Types.INTEGER */, AttributeType.INTEGER.getName());
		WEBML_TYPES_MAPPING.put(-4 /* Types.LONGVARBINARY */, AttributeType.BLOB.getName());
		WEBML_TYPES_MAPPING.put(-1 /* Types.LONGVARCHAR */, AttributeType.TEXT.getName());
		WEBML_TYPES_MAPPING.put(2 /* Types.NUMERIC */, AttributeType.DECIMAL.getName());
		WEBML_TYPES_MAPPING.put(7 /* Types.REAL */, AttributeType.FLOAT.getName());
		WEBML_TYPES_MAPPING.put(5 /* Types.SMALLINT */, AttributeType.INTEGER.getName());
		WEBML_TYPES_MAPPING.put(92 /* Types.TIME */, AttributeType.TIME.getName());
		WEBML_TYPES_MAPPING.put(93 /* Types.TIMESTAMP */, AttributeType.TIMESTAMP.getName());
		WEBML_TYPES_MAPPING.put(-6 /* Types.TINYINT */, AttributeType.INTEGER.getName());
		WEBML_TYPES_MAPPING.put(-3 /* Types.VARBINARY */, AttributeType.BLOB.getName());
		WEBML_TYPES_MAPPING.put(12 /* Types.VARCHAR */, AttributeType.STRING.getName());
	}

	
	/**
	 * Private constructor; every member is static.
	 */
	private DataModelHelper() {
	}

	/**
	 * Returns the attribute types list
	 * @return the attribute types list
	 */
	public final static String[] getAttributeTypes() {
		// Returns the field itself, so a caller writing into the array changes what later callers
		// see.
		return ATTR_TYPES;
	}

	/**
	 * Returns the attribute types supporting the locale pattern
	 * @return
	 */
	public final static String[] getAttributeTypesSupportingLocalePattern() {
		return ATTR_TYPES_I18N;
	}
	
	/**
	 * Verifies if the attribute type supports the locale pattern
	 * 
	 * @param attrType
	 * @return
	 */
	public final static boolean supportsLocalePattern(String attrType) {
		// Linear scan by name; attrType must not be null because equals is called on it. An
		// unknown name such as "xml" falls through to false.
		for (AttributeType type: AttributeType.values()) {
			if (attrType.equals(type.getName()))
				return type.supportsLocalePattern;
		}
		return false;
	}

	public final static List<IAttribute> getKeyAttributes(IEntity entity) {
		if (entity == null) {
			return Collections.emptyList();
		}
		List<IAttribute> atts = getTopAncestorEntity(entity).selectElements("Attribute");
		List<IAttribute> keyAtts = new ArrayList<IAttribute>(1);
		for (IAttribute attr: atts) {
			if ("true".equals(attr.valueOf("@key"))) {
				keyAtts.add(attr);
			}
		}
		return keyAtts;
	}

	/**
	 * Collects non-key attributes from every entity in the chain, top ancestor first, so inherited
	 * attributes precede the entity's own. A null entity gives an immutable empty list.
	 */
	public final static List<IAttribute> getNonKeyAttributes(IEntity entity) {
		if (entity == null) {
			return Collections.emptyList();
		}
		List<IAttribute> nonKeyAtts = new ArrayList<IAttribute>(1);
		List<IEntity> hierarchy = getAncestorEntitiesAndSelf(entity);
		for (IEntity ent: hierarchy) {
			List<IAttribute> atts = ent.selectElements("Attribute");
			for (IAttribute attr: atts) {
				if (!"true".equals(attr.valueOf("@key"))) {
					nonKeyAtts.add(attr);
				}
			}
		}
		return nonKeyAtts;
	}

	/**
	 * Index 0 is the top ancestor, or the entity itself when it has no super-entity.
	 */
	public static IEntity getTopAncestorEntity(IEntity entity) {
		List<IEntity> hierarchy = getAncestorEntitiesAndSelf(entity);
		return hierarchy.get(0);
	}

	/**
	 * Each step resolves the next superEntity id through getElementById on the starting entity;
	 * entity must not be null. Example: C extends B extends A gives [A, B, C].
	 */
	public final static List<IEntity> getAncestorEntitiesAndSelf(IEntity entity) {
		List<IEntity> hierarchy = new ArrayList<IEntity>();
		IEntity tempEntity = entity;
		hierarchy.add(tempEntity);
		// Each ancestor is inserted at index 0, so the list runs from the top ancestor down to the
		// entity itself, and callers rely on that order. The walk ends when no element has the
		// referenced superEntity id, or when the chain leads back to an entity already in the
		// hierarchy, which is reported on standard error.
		while ((tempEntity = (IEntity) entity.getElementById(tempEntity.valueOf("Generalization/@superEntity"))) != null) {
			// The repeated entity is not added again, so the returned list holds each entity once
			// even on a loop.
			if (hierarchy.contains(tempEntity)) {
				System.err.println("Entity "+entity.valueOf("@id")+" has loop generalization");
				break;
			}
			hierarchy.add(0, tempEntity);
		}
		return hierarchy;
	}

	/**
	 * Outgoing relationships of the entity and all its ancestors, top-down, so a sub-entity also
	 * sees relationships declared on its super-entities.
	 */
	public static List<IRelationship> getAllOutgoingRelationships(IEntity entity) {
		List<IRelationship> allRels = new ArrayList<IRelationship>();
		List<IEntity> entities = getAncestorEntitiesAndSelf(entity);
		for (IEntity tempEntity: entities) {
			allRels.addAll(tempEntity.getOutgoingRelationshipList());
		}
		return allRels;		
	}

	/**
	 * Roles whose source, as defined by getSourceEntity, is this entity: role 1 of relationships
	 * leaving it and role 2 of relationships arriving at it. Together with
	 * getDirectIncomingRelationshipRoles, each relationship touching the entity puts one role in
	 * each list.
	 */
	public static List<IRelationshipRole> getDirectOutgoingRelationshipRoles(
			IEntity entity) {
		List<IRelationshipRole> roles = new ArrayList<IRelationshipRole>();
		for(IRelationship rel : entity.getOutgoingRelationshipList()) {
			roles.add(rel.getRelationshipRole1());
		}
		for(IRelationship rel : entity.getIncomingRelationshipList()) {
			roles.add(rel.getRelationshipRole2());
		}
		return roles;
	}

	/**
	 * Applies the same ancestor widening as getAllOutgoingRelationships, but to roles.
	 */
	public static List<IRelationshipRole> getAllOutgoingRelationshipRoles(
			IEntity entity) {
		List<IRelationshipRole> roles = new ArrayList<IRelationshipRole>();
		List<IEntity> entities = getAncestorEntitiesAndSelf(entity);
		for (IEntity ent: entities) {
			roles.addAll(getDirectOutgoingRelationshipRoles(ent));
		}
		return roles;
	}

	/**
	 * Incoming counterpart of getAllOutgoingRelationships, using the same top-down chain.
	 */
	public static List<IRelationship> getAllIncomingRelationships(IEntity entity) {
		List<IRelationship> allRels = new ArrayList<IRelationship>();
		List<IEntity> entities = getAncestorEntitiesAndSelf(entity);
		for (IEntity tempEntity: entities) {
			allRels.addAll(tempEntity.getIncomingRelationshipList());
		}
		return allRels;
	}
	
	/**
	 * Mirror choice: role 1 of incoming relationships and role 2 of outgoing ones, which are the
	 * roles getTargetEntity resolves to this entity.
	 */
	public static List<IRelationshipRole> getDirectIncomingRelationshipRoles(
			IEntity entity) {
		List<IRelationshipRole> roles = new ArrayList<IRelationshipRole>();
		for(IRelationship rel : entity.getIncomingRelationshipList()) {
			roles.add(rel.getRelationshipRole1());
		}
		for(IRelationship rel : entity.getOutgoingRelationshipList()) {
			roles.add(rel.getRelationshipRole2());
		}
		return roles;
	}

	/**
	 * Ancestor widening of getDirectIncomingRelationshipRoles, top ancestor's roles first.
	 */
	public static List<IRelationshipRole> getAllIncomingRelationshipRoles(
			IEntity entity) {
		List<IRelationshipRole> roles = new ArrayList<IRelationshipRole>();
		List<IEntity> entities = getAncestorEntitiesAndSelf(entity);
		for (IEntity ent: entities) {
			roles.addAll(getDirectIncomingRelationshipRoles(ent));
		}
		return roles;
	}

	public final static IDatabase getMappingDatabase(IMFElement model) {
		if (model instanceof IAttribute) {
			return getMappingDatabase(model.getParentElement());
		} else if (model instanceof IJoinColumn) {
			return getMappingDatabase(model.getParentElement());
		} else if (model instanceof IGeneralization) {
			return getMappingDatabase(model.getParentElement());
		} else if (model instanceof IRelationshipRole) {
			return getMappingDatabase(model.getParentElement());
		} else if (model instanceof IDatabase) {
			return (IDatabase) model;
		} else if (model instanceof IWebMLElement 
				&& ((IWebMLElement) model).getWebProject() != null 
				&& ((IWebMLElement) model).getWebProject().getDataModel()!=null) {
		    String dbId = model.valueOf("@db:database");
		    if (dbId.equals("")) {
		        return null;
		    }
		    return (IDatabase) ((IWebMLElement) model).getWebProject().getDataModel().
		    		selectSingleElement("db:Database[@id = '"+dbId+"']");
		} else {
			return null;
		}
	}

	/**
	 * Uses db:database as the reference attribute.
	 */
	public final static IDatabase getRefreshedMappingDatabase(IMFElement model) {
		return getRefreshedMappingDatabase(model, "db:database");
	}

	/**
	 * 
	 * This method takes in input an element to check and a database reference attribute to
	 * the database refreshed structure. 
	 * 
	 * @param model
	 * 		the element to check
	 * @param attrName
	 * 		the database reference attribute name (db:database, db:rightDb, etc.)
	 * 
	 * @return
	 * 		the refreshed database, null if the last refresh operation
	 * 		wasn't performed
	 */
	public final static IDatabase getRefreshedMappingDatabase(IMFElement model, String attrName) {
		// Unlike getMappingDatabase, nothing climbs to a parent: the named attribute must be on
		// model itself.
		if (model == null) {
			return null;
		}
	    String dbId = model.valueOf("@"+attrName);
	    
	    // The [temp:DBMetaData] predicate matches the Database only when it holds refreshed
	    // metadata, so a never-refreshed database yields null. A non-empty id means model is cast
	    // to IWebMLElement.
	    if (!dbId.equals("")) {
		    return (IDatabase) ((IWebMLElement) model).getWebProject().getDataModel().
		    		selectSingleElement("db:Database[@id = '"+dbId+"'][temp:DBMetaData]");
	    }
	    return null;
	}

	public static boolean isDBRefreshed(IDatabase db) {
		if (db == null) {
			return false;
		}	
		IDBMetaData dbMetaData = db.getDBMetaData();
		if (dbMetaData == null || dbMetaData.valueOf("@partialRefresh").equals("true"))
			return false;
		return true;
	}

	public final static String getCurrentSchema(IMFElement model) {
	    // Default XPath reads the element's db:schema attribute.
	    return getCurrentSchema(model, " @db:schema");
	}

	public final static String getCurrentSchema(IMFElement model, String xPath) {
		String schema = "";
	    if (model == null) {
	        return schema;
	    }
	    schema = model.valueOf(xPath);
	    if (StringUtils.isBlank(schema)) {
		    if( model instanceof IAttribute ) {
		    	if(!((IAttribute)model).isDerived()) {
		    		return getCurrentSchema(model.getParentElement());
		    	} else if(isSimpleDerived(model)) {
		    		// If the import chain is broken, getImportedAttribute returns null and the
		    		// recursion returns "".
		    		return getCurrentSchema(getImportedAttribute((IAttribute) model));
		    	}
		    } else if( model instanceof IJoinColumn) {
		    	return getCurrentSchema(model.getParentElement());
		    } else if( model instanceof IGeneralization) {
		    	return getCurrentSchema(model.getParentElement());
		    } else if( model instanceof IRelationshipRole) {
		    	return getCurrentSchema(model.getParentElement());
		    }
		    
			// Also reached by a derived attribute that is not simple imported, so it takes the
			// database's schema.
			IDatabase db = getMappingDatabase(model);
			if( db != null ) {
				schema = db.valueOf("@schema");
			}
		}
		return schema;
	}

	public final static String getCurrentTable(IMFElement model) {
	    return getCurrentTable(model, "db:table");
	}

	/**
	 * Same climb as getCurrentSchema but with no database fallback. A derived attribute that is
	 * not simple imported returns the blank value it read, and so does any other element type.
	 * Recursive calls revert to db:table.
	 */
	public final static String getCurrentTable(IMFElement model, String tableAttribute) {
	    if (model == null) {
	        return "";
	    }
	    String table = model.valueOf("@"+tableAttribute);
	    if (StringUtils.isBlank(table)) {
		    if( model instanceof IAttribute ) {
		    	if(((IAttribute)model).isDerived()) {
		    		if(isSimpleDerived(model)) {
		    			return getCurrentTable(getImportedAttribute((IAttribute) model));
		    		} else
		    			return table;
		    	} else
		    		return getCurrentTable(model.getParentElement());	    		
		    } else if( model instanceof IJoinColumn ) {
		    	return getCurrentTable(model.getParentElement());
		    } else if( model instanceof IGeneralization ) {
		    	return getCurrentTable(model.getParentElement());
		    } else if( model instanceof IRelationshipRole ) {
		    	return getCurrentTable(model.getParentElement());
		    }
		}
		return table;
	}

	/**
	 * Follows a chain of simple imported attributes. Each derivationQuery ends in ".<id>" naming
	 * the next link, e.g. "simpleImported::r.att2" leads to att2. Returns the first link that is
	 * not simple imported, which is the argument itself when it isn't one. Returns null when an
	 * attribute repeats or an id resolves to something other than an attribute.
	 */
	public static IAttribute getImportedAttribute(IAttribute attribute) {
		IMFElement re;
		Set<IAttribute> reAtts = new HashSet<IAttribute>();
		IAttribute reAtt = attribute;
		while(true) {
			if(reAtts.contains(reAtt)) {
				return null;
			}
			reAtts.add(reAtt);
			if(!isSimpleDerived(reAtt))
				return reAtt;
			String referencedId = StringUtils.substringAfterLast(reAtt.valueOf("@derivationQuery"), ".");
			// Ids are always resolved from the starting attribute, not from the current link.
			re = attribute.getElementById(referencedId);
			if(!(re instanceof IAttribute))
				break;
			reAtt = (IAttribute)re;
		}
		return null;
	}

	public final static String getCurrentColumn(IMFElement model, String attName) {
	    if (model == null) {
	        return "";
	    }
	    if(model instanceof IAttribute && isSimpleDerived(model))
	    	return getCurrentColumn(getImportedAttribute((IAttribute) model), attName);
	    else 
	    	return model.valueOf("@"+attName);
	}

	/**
	 * The optional leading "" gives a blank choice, e.g. columns a, b with includeEmpty give ["",
	 * "a", "b"]; capacity size+1 covers that entry.
	 */
	public final static List<String> getColumnNames(List<IColumn> cols, boolean includeEmpty) {
		int size = cols.size();
		List<String> names = new ArrayList<String>(size+1);
		if (includeEmpty) {
			names.add("");
		}
		for (IColumn col: cols) {
			names.add(col.valueOf("@name"));
		}
		return names;
	}

	/**
	 * Names are bound as XPath variables $table and $schema rather than spliced into the query. An
	 * empty schema matches by table name only; schema must not be null since equals is called on
	 * it. Missing metadata or table gives an immutable empty list.
	 */
	public final static List<IColumn> getColumns(IDBMetaData dbMetaData, String schema, String tableName) {
		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("table", tableName);
		String xpath = null;
		if (schema.equals("")) {
			xpath = "temp:Table[string(@name) = $table]";
		} else {
			vars.put("schema", schema);
			xpath = "temp:Table[(string(@name) = $table) and (string(@schema) = $schema)]";
		}
		ITable table = (ITable) (dbMetaData != null ? dbMetaData.selectSingleElement(xpath, vars) : null);
		List<IColumn> cols = Collections.emptyList();
		if (table != null) {
			cols = table.getColumnList();
		}
		return cols;
	}

	/**
	 * Builds a parent-to-children map over every entity of the project in one pass, then gathers
	 * descendants depth-first. The entity itself is included. Results pass through a HashSet, so
	 * list order is unspecified.
	 */
	public final static List<IEntity> getSubEntitiesAndSelf(IEntity entity) {
		List<IEntity> allEntities = entity.getWebProject().getDataModel().getAllEntityList();
		Map<IEntity, Set<IEntity>> childEntities = new HashMap<IEntity, Set<IEntity>>();
		for (IEntity tempEntity: allEntities) {
			IGeneralization gen = tempEntity.getGeneralization();
			if (gen != null) {
				IEntity parentEntity = gen.getSuperEntity();
				if (parentEntity != null) {
					Set<IEntity> children = childEntities.get(parentEntity);
					if (children == null) {
						children = new HashSet<IEntity>();
						childEntities.put(parentEntity, children);
					}
					children.add(tempEntity);
				}
			}
		}		
		Set<IEntity> result = new HashSet<IEntity>();
		result.add(entity);
		addSubEntities(entity, result, childEntities);
		return new ArrayList<IEntity>(result);

	}
	
	private static void addSubEntities(IEntity entity, Set<IEntity> result, Map<IEntity, Set<IEntity>> childEntities) {
		Set<IEntity> children = childEntities.get(entity);
		if (children == null)
			return;
		for (IEntity child: children) {
			// add returns false for an entity already reached, which stops recursion and also ends
			// cyclic generalizations.
			if (result.add(child)) {
				addSubEntities(child, result, childEntities);
			}
		}
	}

	/**
	 * Unknown or null type names get 12, the VARCHAR code that the string type maps to, e.g. "xml"
	 * gives 12.
	 */
	public static int getSQLCode(String webmlType) {
		Integer code = SQL_TYPES_MAPPING.get(webmlType);
		if (code == null) {
			return 12;
		} else {
			return code;
		}
	}

	/**
	 * Codes with no entry, or a blank entry, fall back to "string".
	 */
	public static String getWebMLType(int sqlCode) {
		String webmlType = WEBML_TYPES_MAPPING.get(sqlCode);
		if (StringUtils.isBlank(webmlType)) {
			return AttributeType.STRING.getName();
		} else {
			return webmlType;
		}
	}

	/**
	 * Null when getSchemas returns null, meaning no database or no metadata; otherwise names in
	 * getSchemas' order, possibly an empty array.
	 */
	public static String[] getSchemaNames(IDatabase db) {
		String[] schemaNames = null;
		List<ISchema> schemas = getSchemas(db);
		if (schemas != null) {
			List<String> names = new ArrayList<String>();
			for (ISchema schema: schemas) {
				names.add(schema.valueOf("@name"));
			}
			schemaNames = names.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
		}
		return schemaNames;
	}

	public static List<ISchema> getSchemas(IDatabase db) {
		IDBMetaData dbMetaData = null;
		if (db != null) {
			dbMetaData = db.getDBMetaData();
		}
		if (dbMetaData != null) {
			List<ISchema> schemas = db.getDBMetaData().getSchemaList();
			Collections.sort(schemas, new Comparator<ISchema>() {

				public int compare(ISchema o1, ISchema o2) {
					String name1 = StringUtils.defaultString(o1.valueOf("@name"));
					String name2 = StringUtils.defaultString(o2.valueOf("@name"));
					return name1.compareToIgnoreCase(name2);
				}
			});
			return schemas;
		} else {
			return null;
		}
	}

	/**
	 * Finds the table through getTableMetaData, then the column named by the attribute's
	 * db:column, following simple imports; null when either is missing.
	 */
	public static IColumn getColumnMetaData(IAttribute attribute) {
		if (attribute == null)
			return null;
		ITable table = getTableMetaData(attribute);
		if (table == null)
			return null;
		String columnName = getCurrentColumn(attribute, "db:column");
		String xPath = "temp:Column[@name = '" + columnName + "']";
		return (IColumn) table.selectSingleElement(xPath);
	}
	
	/**
	 * For an attribute, the database id comes from its parent element instead. A blank id, an
	 * unresolved database or missing metadata gives null. The schema predicate is added only for a
	 * non-blank schema; otherwise any table with that name can match.
	 */
	public static ITable getTableMetaData(IMFElement element) {
		String dbId = element.valueOf("@db:database");
		
		if (element instanceof IAttribute) {
			dbId = element.getParentElement().valueOf("@db:database");
		}
		
		if (StringUtils.isBlank(dbId))
			return null;
		IDatabase db = (IDatabase) element.getElementById(dbId);
		if (db == null)
			return null;
		IDBMetaData metaData = db.getDBMetaData();
		if (metaData == null)
			return null;
		String schema = getCurrentSchema(element);
		String table = getCurrentTable(element);
		String xPath = "temp:Table[string(@name) = '" + table + "']";
		if (!StringUtils.isBlank(schema)) {
			xPath += "[string(@schema) = '" + schema + "']";
		}
		return (ITable) metaData.selectSingleElement(xPath);
	}

	/**
	 * Returns sequence names in natural String order; db must not be null. With a non-blank
	 * schema, sequences of other schemas are skipped but sequences without a schema are kept:
	 * schema "app" with app.s1, other.s2 and unscoped s3 gives [s1, s3].
	 */
	public static String[] getSequences(IDatabase db, String schema) {
		IDBMetaData metaData = db.getDBMetaData();
		if (metaData == null)
			return ArrayUtils.EMPTY_STRING_ARRAY;
		List<String> seqList = new ArrayList<String>();
		for (ISequence seq: metaData.getSequenceList()) {
			if (!StringUtils.isBlank(schema)) {
				String seqSchema = seq.valueOf("@schema");
				if (!StringUtils.isBlank(seqSchema) && !seqSchema.equals(schema))
					continue;
			}
			seqList.add(seq.valueOf("@name"));
		}
		Collections.sort(seqList);
		return seqList.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
	}

	public static IDGenerator[] getIDGenerators(IAttribute attribute) {
		IColumn columnMetaData = getColumnMetaData(attribute);
		int sqlType = 0;
		if (columnMetaData != null) {
			if (columnMetaData.valueOf("@autoIncrement").equals("true"))
				return new IDGenerator[]{IDGenerator.IDENTITY};
			else
				sqlType = NumberUtils.toInt(columnMetaData.valueOf("@sqlTypeId"));
		} else {
			sqlType = SQL_TYPES_MAPPING.get(attribute.valueOf("@type"));
		}
		
		
		// Any exception while resolving the database, its type or its dialect falls back to a null
		// dialect. A null dialect limits the pool to ASSIGNED, INCREMENT and UUID before type
		// filtering.
		try {
			IDatabase db = getMappingDatabase(attribute);
			IDBType dbType = DBPlugin.getDefault().getDBConfig().getDBTypeByName(db.valueOf("@type"));
			return getIDGenerators(sqlType, DBPlugin.getDefault().getDialect(dbType));
		} catch (Exception e) {
			return getIDGenerators(sqlType, null);
		}
	}

	/**
	 * ASSIGNED, UUID and INCREMENT are always in the pool; IDENTITY, SEQUENCE and GUID are added
	 * only when the dialect supports them.
	 */
	public static Set<IDGenerator> getIDGenerators(Dialect dialect) {
		Set<IDGenerator> idGenerators = new HashSet<IDGenerator>();
		idGenerators.add(IDGenerator.ASSIGNED);
		idGenerators.add(IDGenerator.UUID);
		idGenerators.add(IDGenerator.INCREMENT);
		if (dialect != null) {
			if (dialect.supportsIdentityColumns())
				idGenerators.add(IDGenerator.IDENTITY);
			if (dialect.supportsSequences())
				idGenerators.add(IDGenerator.SEQUENCE);
			try {
			    if (!StringUtils.isBlank(dialect.getSelectGUIDString()))
			    	idGenerators.add(IDGenerator.GUID);
			} catch (UnsupportedOperationException e) {
			    // Throws an unsupported operation exception when it is not supported
			}
		}
		return idGenerators;
	}
	
	/**
	 * ASSIGNED is added for every type, numeric codes add INCREMENT, SEQUENCE and IDENTITY, and
	 * text codes add UUID and GUID, each only if present in the pool. The label sort makes INTEGER
	 * on a dialect with identity and sequences give Assigned, Identity, Increment, Sequence.
	 */
	public static IDGenerator[] getIDGenerators(int sqlType, Dialect dialect) {
		Set<IDGenerator> idGenerators = getIDGenerators(dialect);
		List<IDGenerator> result = new ArrayList<IDGenerator>();
		if (idGenerators.contains(IDGenerator.ASSIGNED)) {
		    result.add(IDGenerator.ASSIGNED);
		}
		switch (sqlType) {
		case -5 /* Types.BIGINT */:
		case 2 /* Types.NUMERIC */:
		case 3 /* Types.DECIMAL */:
		case 4 /* Types.INTEGER */:
		case 5 /* Types.SMALLINT */:
		case -6 /* Types.TINYINT */:
		case 6 /* Types.FLOAT */:
		case 7 /* Types.REAL */:
		case 8 /* Types.DOUBLE */:
			if (idGenerators.contains(IDGenerator.INCREMENT)) {
			    result.add(IDGenerator.INCREMENT);
			}
			if (idGenerators.contains(IDGenerator.SEQUENCE)) {
			    result.add(IDGenerator.SEQUENCE);
			}
			if (idGenerators.contains(IDGenerator.IDENTITY)) {
			    result.add(IDGenerator.IDENTITY);
			}
			break;
		case -1 /* Types.LONGVARCHAR */:
		case 12 /* Types.VARCHAR */:
		case 2005 /* Types.CLOB */:
			if (idGenerators.contains(IDGenerator.UUID)) {
			    result.add(IDGenerator.UUID);
			}
			if (idGenerators.contains(IDGenerator.GUID)) {
			    result.add(IDGenerator.GUID);
			}
			break;
		default:
			break;
		}
		Collections.sort(result, new Comparator<IDGenerator>() {

		    public int compare(IDGenerator o1, IDGenerator o2) {
				return o1.label.compareTo(o2.label);
		    }
		});
		return result.toArray(new IDGenerator[0]);
	}
	
	/**
	 * Role 1 runs from its relationship's source to its target and role 2 the other way. So a
	 * role's source is the relationship source for role 1 and the target for role 2. The parent
	 * must be an IRelationship.
	 */
	public final static IEntity getSourceEntity(IRelationshipRole role) {
		if (role instanceof IRelationshipRole1) {
			return ((IRelationship)role.getParentElement()).getSourceEntity();
		} else {
			return ((IRelationship)role.getParentElement()).getTargetEntity();
		}
	}
	
	/**
	 * Inverse of getSourceEntity: role 1 points at the relationship target, role 2 at its source.
	 */
	public final static IEntity getTargetEntity(IRelationshipRole role) {
		if (role instanceof IRelationshipRole1) {
			return ((IRelationship)role.getParentElement()).getTargetEntity();
		} else {
			return ((IRelationship)role.getParentElement()).getSourceEntity();
		}
	}
	
	/**
	 * The other role of the same relationship.
	 */
	public final static IRelationshipRole getInverseRole(IRelationshipRole role) {
		if (role instanceof IRelationshipRole1) {
			return ((IRelationship)role.getParentElement()).getRelationshipRole2();
		} else {
			return ((IRelationship)role.getParentElement()).getRelationshipRole1();			
		}
	}

	/**
	 * Returns the derived role for a relationship
	 * @param rel
	 * @return
	 */
	public final static IRelationshipRole getDerivedRole(IRelationship rel) {
		// Role 1 is checked first, so it wins when both roles have a derivationQuery; null when
		// neither does.
		if (!"".equals(rel.getRelationshipRole1().valueOf("@derivationQuery"))) {
			return rel.getRelationshipRole1();
		} else if (!"".equals(rel.getRelationshipRole2().valueOf("@derivationQuery"))) {
			return rel.getRelationshipRole2();
		}
		return null;
	}
	
	/**
	 * Returns the list of entities mapped on the db database
	 * 
	 * @param db
	 * @return
	 */
	public final static List<IEntity> getEntities(IDatabase db) {
		// Selects Entity children of the data model whose @db:database equals the database id; the
		// parent must be an IDataModel.
		IDataModel dataModel = (IDataModel) db.getParentElement();
		return dataModel.selectElements("Entity[@db:database = '"+db.valueOf("@id")+"']");
	}

	/**
	 * Returns the list of relationships mapped on the db database
	 * 
	 * @param db
	 * @return
	 */
	public final static List<IRelationship> getRelationship(IDatabase db) {
		// Same selection as getEntities, applied to Relationship children.
		IDataModel dataModel = (IDataModel) db.getParentElement();
		return dataModel.selectElements("Relationship[@db:database = '"+db.valueOf("@id")+"']");
	}

	/**
	 * Verifies if the entity or relationship are volatile or are related to volatile entities
	 * @param element
	 * @return
	 */
	public final static boolean isVolatile(IMFElement element) {
		// check is attribute and get the parent
		if (element instanceof IAttribute)
			element = element.getParentElement();
		//check if relationship role and get the parent
		else if (element instanceof IRelationshipRole)
			element = element.getParentElement();
		//check if generalization and get the parent
		else if (element instanceof IGeneralization)
			element = element.getParentElement();

		//check parent type
		if (element instanceof IEntity)
			return "volatile".equals(element.valueOf("@duration"));
		else if (element instanceof IRelationship) {
			// A relationship is volatile when either end entity has @duration="volatile"; both
			// ends must be set.
			IRelationship rel = (IRelationship) element;
			if ("volatile".equals(rel.getSourceEntity().valueOf("@duration")) 
					|| "volatile".equals(rel.getTargetEntity().valueOf("@duration")))
				return true;
		}
		
		return false;
	}

	/**
	 * Verifies if the element is derived
	 * 
	 * @return
	 */
	public static boolean isDerived(IMFElement element) {
		//check if relationship role and get the parent
		if (element instanceof IRelationshipRole) {
			// A role is judged by its relationship.
			element = element.getParentElement();
		}
		
		// A relationship is derived when either role has a derivationQuery. Otherwise, and for all
		// other elements, a non-blank @derivationQuery or @db:isView="true" makes it derived.
		if( element instanceof IRelationship ) {
			IRelationshipRole derivedRole = getDerivedRole((IRelationship)element);
			if(derivedRole != null)
				return true;
		}

		// checking if derivationQuery is not empty or view is set to true
		if (!StringUtils.isBlank(element.valueOf("@derivationQuery")) || "true".equals(element.valueOf("@db:isView")))
			return true;
		else	
			return false;
	}
	
	/**
	 * Verifies if the element is simple derived
	 * @return
	 */
	public static boolean isSimpleDerived(IMFElement element) {
	    // Only the "simpleImported::" form counts; a blank or missing query gives false.
	    String derivationQuery = element.valueOf("@derivationQuery");
	    if (!StringUtils.isBlank(derivationQuery)) {
	        return derivationQuery.startsWith(DERIVATION_QUERY_PREFIX.SIMPLE_IMPORTED_ATTRIBUTE.prefixStringMatch);
	    }
	    return false;
	}
	
	/**
	 * Verifies if the source or target entities of the relationship are derived
	 * @return
	 */
	public static boolean isSourceOrTargetDerived(IRelationship rel) {
		// Either end entity being derived, by isDerived's rules, is enough.
		if (isDerived(rel.getSourceEntity()) || isDerived(rel.getTargetEntity()))
			return true;
		else 
			return false;
	}
	
	/**
	 * Strips the first matching "<prefix>::", e.g. "calculated::a+b" becomes "a+b"; a string
	 * without a prefix comes back unchanged. No match string is a prefix of another, so the set's
	 * unspecified order cannot change the result.
	 */
	public static String removeQueryPrefix(String string) {
	    for (String prefix: getAllPrefixStringMatches()) {
	        if (string.startsWith(prefix)) {
	            return StringUtils.substringAfter(string, prefix);
	        }
	    }
	    return string;
	}
	
	/**
	 * Pair of the matched prefix including "::" and the remainder, or ("", string) when none
	 * matches.
	 */
	public static Pair<String, String> splitQueryPrefix(String string) {
	    for (String prefix: getAllPrefixStringMatches()) {
	        if (string.startsWith(prefix)) {
	            return new Pair<String, String>(prefix, StringUtils.substringAfter(string, prefix));
	        }
	    }
	    return new Pair<String, String>("", string);
	}

	/**
	 * Built fresh from the enum on every call.
	 */
	private static Set<String> getAllPrefixStringMatches() {
	    Set<String> set = new HashSet<String>();
	    for (DERIVATION_QUERY_PREFIX queryPrefix: DERIVATION_QUERY_PREFIX.values()) {
	        set.add(queryPrefix.prefixStringMatch);
	    }
	    return set;
	}
	
	/**
	 * Returns the entity imported attribute considering the indirect references
	 * if the attribute is imported.
	 * @param attribute
	 * @return
	 */
	public final static IAttribute getRealImportedAttribute(IAttribute attribute) {
		// Starts the walk with an empty visited set.
		return getRealImportedAttribute(attribute, new HashSet<IAttribute>());
	}
	
	/**
	 * Recursive variant of getImportedAttribute with different edge cases. A null in gives null. A
	 * cycle returns the attribute at which it was detected instead of null. Ids resolve from the
	 * current link. A reference to a non-attribute gives null.
	 */
	private final static IAttribute getRealImportedAttribute(IAttribute attribute, Set<IAttribute> visitedAttributes) {
		if(attribute == null || visitedAttributes.contains(attribute))
			return attribute;
		visitedAttributes.add(attribute);
		String derivationQuery = attribute.valueOf("@derivationQuery");
		if(derivationQuery.startsWith(DERIVATION_QUERY_PREFIX.SIMPLE_IMPORTED_ATTRIBUTE.prefixStringMatch)) {
			// split drops empty tokens and the last token is the id, e.g.
			// "simpleImported::rel.att7" gives att7.
			String[] tokens = StringUtils.split(derivationQuery, '.');
			String idRef = tokens.length > 0 ? tokens[tokens.length-1] : null;
			IMFElement refElem = idRef != null ? attribute.getElementById(idRef) : null;
			if(refElem instanceof IAttribute) {
				IAttribute refAttribute = (IAttribute) refElem;
				return getRealImportedAttribute(refAttribute, visitedAttributes);
			}
			return null;
		}
		return attribute;
	}
	
	/**
	 * Returns the package name for IMFElement element
	 * @param element
	 * @return	the package name
	 */
	public static String getPackageName(IMFElement element) {
		// The root is the data model's @packageName, or "com.cyderex.webapp" when empty. Each
		// enclosing Package then adds its name, or its id when unnamed, passed through
		// ClassHelper.toValidClassName and uncapitalized, outermost first.
		final String basePackage = "com.cyderex.webapp";
		if (element == null) {
			return basePackage;
		}
		String packageName = StringUtils.defaultIfEmpty(
				((IWebProject) element.getRootElement()).getDataModel()
						.valueOf("@packageName"), basePackage);
		List<String> packages = new ArrayList<String>();

		// On the reverse ancestor axis, [1] is the nearest enclosing Package; inserting each at
		// index 0 leaves the outermost first.
		IPackage pkg = (IPackage) element.selectSingleElement("ancestor::Package[1]");
		while (pkg != null) {
			packages.add(0, StringUtils
					.uncapitalize(ClassHelper.toValidClassName(StringUtils
							.defaultIfEmpty(pkg.valueOf("@name"), pkg
									.valueOf("@id")))));
			pkg = (IPackage) pkg
					.selectSingleElement("ancestor::Package[1]");
		}

		packages.add(0, packageName);
		return StringUtils.join(packages, ".");
	}
	
	/**
	 * 
	 * Returns the full list of entities
	 * 
	 * @param element
	 * The element to start with
	 * 
	 * @return the full list of entities
	 */
	public static List<IEntity> getAllEntityList(IMFElement element) {
		// Each container's own entities come before those of its subpackages, recursively; any
		// other element type gives an empty list.
		List<IEntity> entities = new ArrayList<IEntity>();

		if (element instanceof IDataModel) {
			entities.addAll(((IDataModel) element).getEntityList());
			List<IPackage> packages = ((IDataModel) element).getPackageList();
			for (IPackage pkg : packages) {
				entities.addAll(getAllEntityList(pkg));
			}
		} else if (element instanceof IPackage) {
			entities.addAll(((IPackage) element).getEntityList());
			List<IPackage> packages = ((IPackage) element).getPackageList();
			for (IPackage pkg : packages) {
				entities.addAll(getAllEntityList(pkg));
			}
		}
		
		return entities;
	}
	
	/**
	 * Returns a readable expression from attribute ID
	 * @param expression 
	 * 		attribute ID expression
	 * @param project 
	 * 		the current webproject
	 */
	public static String getAttributeLabel(String expression, IWebProject project) {
		// If the whole expression is an attribute id, its name is returned. Otherwise an aggregate
		// wrapper "op(...)" is split off and the last dot segment is taken as the attribute id.
		// For example, "sum(r.att3)" gives "sum(" + att3's name + ")".
		IAttribute attribute = (IAttribute)project.getElementById(expression);
		if (attribute != null) {
			return attribute.valueOf("@name");
		}
		String id = expression;
		String aggregateOp = null;
		if (id.indexOf("(")!=-1) {
			aggregateOp = StringUtils.substringBefore(id, "(");
			expression = StringUtils.substringBetween(expression, "(", ")");
		}
		
		if (expression.indexOf(".")!=-1) {
			expression = StringUtils.substringAfterLast(expression, ".");
		} 
		
		String name = "";
		attribute = (IAttribute)project.getElementById(expression);
		// Any op starting with "count" shows the attribute's parent entity name, and a missing
		// attribute leaves "count()".
		if( aggregateOp != null && aggregateOp.startsWith("count")) {
			name += "count(";
			if (attribute!=null) {
				name += attribute.getParentElement().valueOf("@name");
			}			
		} else if( !StringUtils.isBlank(aggregateOp)) {
			name += aggregateOp+"(";
			name += attribute.valueOf("@name");
		} else {
			name += attribute.valueOf("@name");
		}
		if (!StringUtils.isBlank(aggregateOp)) {
			name += ")";
		}
		return name;
	}

}
