/*
 * Static helpers for synchronizing a domain model with a database schema. They check whether model
 * attributes, associations and classes are mapped to tables and columns that exist in the imported
 * metadata, and classify tables and relationships as bridge tables, many-to-many, derived or view
 * based. They also turn model names into valid database identifiers and back, resolve key and join
 * columns between the domain model and DBSyncModel nodes, and render SQL and rollback scripts with
 * labelled comments. Metadata is read through XPath queries on IMFElement trees, using temp:
 * elements for the schema and db: attributes for the mapping. The class holds no instance state;
 * its only shared state is the two lookup tables for name normalization, filled once at class
 * load.
 */
package com.cyderex.ide.ui.dbsync;

import com.cyderex.commons.db.DBConstants;
import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.internal.mf.FilteredXMLWriter;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.DomainClassHelper;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.derivation.DerivationPlugin;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAssociationRole1;
import com.cyderex.ide.model.IAssociationRole2;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IColumn;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IForeignKey;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IJoinColumn;
import com.cyderex.ide.model.ITable;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.dbsync.model.Attribute;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;
import com.cyderex.ide.ui.dbsync.model.DataServices;
import com.cyderex.ide.ui.dbsync.model.Entity;
import com.cyderex.ide.ui.dbsync.model.ForeignKey;
import com.cyderex.ide.ui.dbsync.model.Generalization;
import com.cyderex.ide.ui.dbsync.model.Index;
import com.cyderex.ide.ui.dbsync.model.JobStore;
import com.cyderex.ide.ui.dbsync.model.JoinColumn;
import com.cyderex.ide.ui.dbsync.model.RelationshipRole;
import com.cyderex.ide.ui.dbsync.model.SyncNode;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.CharSetUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;

@SuppressWarnings("unchecked")
public class DBSyncHelper {
    public static IDBType getDatabaseType(IDatabase db) throws Exception {
        String type = db.valueOf("@type");
        if (StringUtils.isBlank(type))
            throw new Exception("No database type selected for "
                    + db.valueOf("@name"));
        IDBType dbType = DBPlugin.getDefault().getDBConfig()
                .getDBTypeByName(type);
        if (dbType == null)
            throw new Exception("Unrecognized database type for "
                    + db.valueOf("@name"));
        return dbType;
    }

    // pre: element is one of:
    // IAttribute, IAssociationRole, IAssociation, IDomainClass
    public static boolean isMappingValid(IMFElement element) {
        // A null element is never valid. Unlike isMapped, which only reads the mapping attributes
        // in the model, this compares the mapping against the table metadata. An element whose
        // table or column is missing from the imported schema therefore fails here.
        if (element == null)
            return false;
        // 1. check mapping to column if IAttribute, or
        if (element instanceof IAttribute) {
            // A blob attribute stored in the database is mapped through @db:blobColumn rather than
            // a regular column. That name is looked up among the Column children of the table
            // metadata.
            if (element.valueOf("@type").equals("blob")
                    && element.valueOf("@storageType").equals("database")) {
                ITable table = DomainModelHelper.getTableMetaData(element);
                if (table == null)
                    return false;
                if (table.selectSingleElement("temp:Column[@name = '"
                        + element.valueOf("@db:blobColumn") + "']") != null)
                    return true;
                return false;
            } else {
                // Any other attribute is valid exactly when its column metadata can be found.
                if (DomainModelHelper.getColumnMetaData((IAttribute) element) != null)
                    return true;
                return false;
            }
        } else {
            // 2. check mapping for join columns, if IAssociation, or
            if (element instanceof IAssociationRole)
                element = element.getParentElement();
            // A role is checked through its parent association, so both roles of a relationship
            // give the same answer.
            ITable table = DomainModelHelper.getTableMetaData(element);
            // For an association, every join column of both roles has to be a column of the
            // association's table. A single missing name makes the mapping invalid even though the
            // table exists. A domain class skips this step and only needs its table.
            if (table != null && element instanceof IAssociation) {
                Set<String> columns = new HashSet<String>();
                for (IColumn column : table.getColumnList())
                    columns.add(column.valueOf("@name"));
                IAssociation rel = (IAssociation) element;
                for (IJoinColumn jc : rel.getAssociationRole1()
                        .getJoinColumnList())
                    if (!columns.contains((jc.valueOf("@name"))))
                        return false;
                for (IJoinColumn jc : rel.getAssociationRole2()
                        .getJoinColumnList())
                    if (!columns.contains((jc.valueOf("@name"))))
                        return false;
            }
            // 3. check mapping to table, if IAssociation or IDomainClass
            if (table != null)
                return true;
        }
        return false;
    }

    public static boolean isMapped(IMFElement element) {
        if (element == null)
            return false;
        if (element instanceof IAttribute) {
            return !"".equals(element.valueOf("@db:column"));
        } else {
            if (element instanceof IAssociationRole)
                element = element.getParentElement();
            if (!"".equals(element.valueOf("@db:database"))
                    && !"".equals(element.valueOf("@db:table")))
                return true;
        }
        return false;
    }

    // pre: column.getParentElement() instanceof ITable
    public static boolean isLocalFKColumn(IColumn col) {
        // A column is a foreign key column when any ForeignKey of its own table lists it as
        // @localColumnName. The cast relies on the precondition above.
        ITable table = (ITable) col.getParentElement();
        IForeignKey fk = (IForeignKey) table
                .selectSingleElement("temp:ForeignKey[@localColumnName = '"
                        + col.valueOf("@name") + "']");
        if (fk != null)
            return true;
        return false;
    }

    /**
     * Treats a table as a pure link table. Every column must belong to a foreign key, and there
     * must be exactly two distinct foreign key names. Each key must point to a sibling table in
     * the same metadata, matched by schema and name with a missing schema comparing as empty text.
     * Each key must also cover all of that table's primary key columns. An unknown referenced
     * table or an uncovered primary key column returns false.
     */
    public static boolean isBridgeTable(ITable table) {
        String[] fkNames = getForeignKeyNames(table);
        if (!(getNonFKColumns(table, false).isEmpty() && fkNames.length == 2))
            return false;
        for (String fkName : fkNames) {
            // A composite key appears as several ForeignKey elements sharing one name, one per
            // column. The first element supplies the referenced table, and all of them together
            // supply the referenced columns.
            List<IForeignKey> fks = getForeignKeysByName(table, fkName);
            String refSchema = getRefSchema(fks.get(0));
            String refTableName = fks.get(0).valueOf("@foreignTableName");
            ITable refTable = (ITable) table
                    .selectSingleElement("../temp:Table[string(@schema)='"
                            + refSchema + "' and string(@name)='" + refTableName
                            + "']");
            if (refTable == null)
                return false;
            Set<String> refKeyColumns = new HashSet<String>();
            Iterator<IMFElement> iter = refTable
                    .selectElements("temp:Column[@primaryKey='true']")
                    .iterator();
            while (iter.hasNext())
                refKeyColumns.add(iter.next().valueOf("@name"));
            // Removing each referenced column leaves the set empty only when the key spans the
            // whole primary key. For example, primary key {A, B} with a key referencing only A
            // leaves {B}, so the table is rejected.
            for (IForeignKey fk : fks)
                refKeyColumns.remove(fk.valueOf("@foreignColumnName"));
            if (!refKeyColumns.isEmpty())
                return false;
        }
        return true;
    }

    public static boolean isManyToManyRel(IAssociation rel) {
        String card1 = rel.getAssociationRole1().valueOf("@maxCard");
        String card2 = rel.getAssociationRole2().valueOf("@maxCard");
        if ("N".equalsIgnoreCase(card1) && "N".equalsIgnoreCase(card2))
            return true;
        return false;
    }

    /**
     * Returns the table's columns that are not local foreign key columns, in metadata order. With
     * includePrimaryKeys set, a primary key column is kept even when it is also part of a foreign
     * key, as in a link table whose key is made of its foreign keys.
     */
    public static List<IColumn> getNonFKColumns(ITable table,
            boolean includePrimaryKeys) {
        List<IColumn> columns = table.getColumnList();
        List<IColumn> result = new ArrayList<IColumn>();
        for (IColumn col : columns) {
            if ((includePrimaryKeys && col.valueOf("@primaryKey").equals("true"))
                    || !isLocalFKColumn(col))
                result.add(col);
        }
        return result;
    }

    /**
     * Builds a database identifier from a model name that is unique within nameSet and at most
     * maxLength characters long. Candidates are upper-cased before the lookup, so nameSet has to
     * hold upper-case names; a null set is treated as empty. The result keeps the case chosen by
     * upperCase.
     */
    public static String getValidDBElementName(String name,
        Set<String> nameSet, boolean upperCase, int maxLength) {
        if (nameSet == null)
            nameSet = new HashSet<String>();
        name = normalizeDBElementName(name, upperCase);
        // normalizeDBElementName turns leading invalid characters into a leading underscore, for
        // example '-code' becomes '_code'. That underscore is dropped here.
        if (name.charAt(0) == '_')
            name = name.substring(1);
        // A name must not start with a digit, so T or t is prepended: '1st' becomes 'T1ST' in
        // upper case.
        if (StringUtils.isBlank(name) || Character.isDigit(name.charAt(0)))
            name = (upperCase ? "T" : "t") + name;
        // Truncation can end the name on an underscore. Normalizing again drops it, because an
        // underscore is only written before a following valid character: 'ORDER_LINE' cut to 6
        // gives 'ORDER_' and then 'ORDER'.
        if (name.length() > maxLength) {
            name = StringUtils.substring(name, 0, maxLength);
            name = normalizeDBElementName(name, upperCase);
        }
        if (!nameSet.contains(name.toUpperCase()))
            return name;
        // On a clash, the suffixes _2, _3 and so on are tried until one is unused. When name plus
        // suffix is too long, the base is cut by the overflow and stays cut for later tries.
        // Example with maxLength 10 and ORDER_LINE taken: ORDER_LINE_2 is 12 characters, so the
        // base becomes ORDER_LI and ORDER_LI_2 is returned if free.
        String temp = name;
        int i = 2;
        while (nameSet.contains(temp.toUpperCase())) {
            String indexString = Integer.toString(i);
            String suffix = "_" + indexString;
            temp = name + suffix;
            if (temp.length() > maxLength) {
                int gap = temp.length() - maxLength;
                name = name.substring(0, name.length() - gap);
                // A trailing underscore on the shortened base is removed so that the suffix is
                // joined by a single underscore.
                if (name.endsWith("_"))
                    name = name.substring(0, name.length() - 1);
                temp = normalizeDBElementName(name + suffix, upperCase);
            }
            i++;
        }
        return temp;
    }

    /**
     * Folds accented Latin vowels, the ae ligature and c cedilla to the plain ASCII letter of the
     * same case. The static block fills it once, and afterwards it is only read.
     */
    private static Map<Character, Character> CHARACTER_MAP = new HashMap<Character, Character>();
    /**
     * ASCII letters and digits, the only characters that normalizeDBElementName copies apart from
     * case. Every other character is either folded through CHARACTER_MAP or treated as a
     * separator.
     */
    private static Set<Character> VALID_CHARS = new HashSet<Character>();

    static {
        for (char c : new char[] { 'à', 'á', 'â', 'ã', 'ä', 'å', 'æ' }) {
            CHARACTER_MAP.put(c, 'a');
        }
        for (char c : new char[] { 'À', 'Á', 'Â', 'Ã', 'Ä', 'Å', 'Æ' }) {
            CHARACTER_MAP.put(c, 'A');
        }
        for (char c : new char[] { 'è', 'é', 'ê', 'ë' }) {
            CHARACTER_MAP.put(c, 'e');
        }
        for (char c : new char[] { 'È', 'É', 'Ê', 'Ë' }) {
            CHARACTER_MAP.put(c, 'E');
        }
        for (char c : new char[] { 'ì', 'í', 'î', 'ï' }) {
            CHARACTER_MAP.put(c, 'i');
        }
        for (char c : new char[] { 'Ì', 'Í', 'Î', 'Ï' }) {
            CHARACTER_MAP.put(c, 'I');
        }
        for (char c : new char[] { 'ò', 'ó', 'ô', 'õ', 'ö' }) {
            CHARACTER_MAP.put(c, 'o');
        }
        for (char c : new char[] { 'Ò', 'Ó', 'Ô', 'Õ', 'Ö' }) {
            CHARACTER_MAP.put(c, 'O');
        }
        for (char c : new char[] { 'ù', 'ú', 'û', 'ü' }) {
            CHARACTER_MAP.put(c, 'u');
        }
        for (char c : new char[] { 'Ù', 'Ú', 'Û', 'Ü' }) {
            CHARACTER_MAP.put(c, 'U');
        }
        CHARACTER_MAP.put('ç', 'c');
        CHARACTER_MAP.put('Ç', 'C');
        String validChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        for (int i = 0; i < validChars.length(); i++) {
            VALID_CHARS.add(validChars.charAt(i));
        }
    }

    /**
     * Maps each character to an ASCII letter or digit in the requested case. Every run of other
     * characters, underscores included, collapses into one underscore placed before the next kept
     * character. So 'Order  Líne' gives 'ORDER_LINE' in upper case; a leading run yields a leading
     * underscore and a trailing run is dropped. A name with no letter or digit at all raises
     * IllegalArgumentException.
     */
    public static String normalizeDBElementName(String name, boolean upperCase) {
        StringBuilder sb = new StringBuilder(name.length());
        boolean invalidFound = false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            Character c2 = CHARACTER_MAP.get(c);
            if (c2 != null) {
                // The pending underscore is written only here, when a kept character follows,
                // which is why trailing separators leave no mark.
                if (invalidFound) {
                    sb.append('_');
                    invalidFound = false;
                }
                if (upperCase) {
                    sb.append(Character.toUpperCase(c2));                    
                } else {
                    sb.append(Character.toLowerCase(c2));
                }
            } else if (VALID_CHARS.contains(c)) {
                if (invalidFound) {
                    sb.append('_');
                    invalidFound = false;
                }
                if (upperCase) {
                    sb.append(Character.toUpperCase(c));
                } else {
                    sb.append(Character.toLowerCase(c));                    
                }
            } else {
                invalidFound = true;
            }
        }
        if (sb.length() == 0) {
            throw new IllegalArgumentException("Unable to normalize db name '" + name + "'");
        }
        return sb.toString();
    }

    /**
     * Converts a database name to an upper camel case entity name. The separators are the
     * characters of the lower-cased input that are not letters or digits. So 'ORDER_LINE' splits
     * at the underscore into order and line and yields 'OrderLine'; an input without separators
     * becomes one capitalized word.
     */
    public static final String toEntityName(String str) {
        str = str.toLowerCase();
        String sep = CharSetUtils.delete(str, "a-zA-Z0-9");
        String[] words = StringUtils.split(str, sep);
        String[] capWords = new String[words.length];
        for (int i = 0; i < words.length; i++)
            capWords[i] = StringUtils.capitalize(words[i]);
        return StringUtils.join(capWords);
    }

    /**
     * Uses the same word splitting as toEntityName, but the result starts in lower case:
     * 'ORDER_LINE' gives 'orderLine'.
     */
    public static final String toAttributeName(String str) {
        str = str.toLowerCase();
        String sep = CharSetUtils.delete(str, "a-zA-Z0-9");
        String[] words = StringUtils.split(str, sep);
        String[] capWords = new String[words.length];
        for (int i = 0; i < words.length; i++)
            capWords[i] = StringUtils.capitalize(words[i]);
        String name = StringUtils.join(capWords);
        // When the second character is also upper case, the capitalized form is kept, as
        // java.beans.Introspector.decapitalize does. For example, 'x_id' joins to 'XId' and stays
        // so instead of becoming 'xId'.
        if (name.length() > 1)
            if (Character.isUpperCase(name.charAt(1)))
                return name;
        return StringUtils.uncapitalize(name);
    }

    /**
     * Lists each foreign key name of the table once, in the order first seen; a null table gives
     * an empty array. The set merges the several ForeignKey elements that a multi-column key
     * contributes.
     */
    public static String[] getForeignKeyNames(ITable table) {
        if (table == null) {
            return ArrayUtils.EMPTY_STRING_ARRAY;
        }
        Set<String> set = new LinkedHashSet<String>();
        for (IForeignKey fk : table.getForeignKeyList())
            set.add(fk.valueOf("@name"));
        return set.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
    }

    /**
     * Returns all ForeignKey elements of the table with the given name. For a multi-column key
     * this is one element per column pair, which isBridgeTable relies on.
     */
    public static List<IForeignKey> getForeignKeysByName(ITable table,
            String fkName) {
        return table.selectElements("temp:ForeignKey[@name = '" + fkName
                + "']");
    }

    /**
     * Collects the nodes that make up the foreign keys of the sync model: every ForeignKey node,
     * each followed by the source entity attributes that hold its join columns. Those attributes
     * are added only when the key is not a bridge-table key, the source entity is in the model,
     * and the relationship lives in the source entity's own table. Only attributes with status IN
     * qualify.
     */
    public static List<SyncNode> getForeignKeysElements(DBSyncModel synchModel) {
        List<SyncNode> elements = new ArrayList<SyncNode>();
        List<ForeignKey> fks = synchModel.findNodes(ForeignKey.class);
        for (ForeignKey fk : fks) {
            // add all FKs
            elements.add(fk);
            // but...
            if (fk.isBridgeTable())
                continue;
            Entity sourceEntity = (Entity) synchModel.getNodeById(fk
                    .getSourceEntityId());
            if (sourceEntity == null)
                continue;
            String sourceTable = sourceEntity.getQualifiedTable();
            String relTable = fk.getQualifiedTable();
            // only add the attributes for the source entity if the
            // relationship is NOT mapped to a different table
            if (!sourceTable.equals(relTable))
                continue;
            // Attributes are matched to join columns by column name.
            Set<String> columns = new HashSet<String>();
            for (JoinColumn jc : fk.getJoinColumns()) {
                columns.add(jc.getColumnName());
            }
            for (Attribute attr : sourceEntity.getAttributes()) {
                if (attr.getStatus() == Constants.Status.IN
                        && columns.contains(attr.getColumn())) {
                    elements.add(attr);
                }
            }
        }
        return elements;
    }

    /**
     * Builds the qualified name of the table a foreign key references: 'SCHEMA.TABLE'. It gives
     * just the table name when the sync model ignores schemas or the key has no schema.
     */
    public static String getQualifiedRefTableName(IForeignKey fk,
            DBSyncModel syncModel) {
        String schema = syncModel.ignoreSchema() ? null : DBSyncHelper.getRefSchema(fk);
        String table = fk.valueOf("@foreignTableName");
        return getQualifiedName(schema, table);
    }
    
    /**
     * Appends the referenced column to the qualified table name, for example 'S.CUSTOMER.ID'.
     */
    public static String getQualifiedRefColumnName(IForeignKey fk, DBSyncModel syncModel) {
        return getQualifiedRefTableName(fk, syncModel) + "." + fk.valueOf("@foreignColumnName");
    }

    public static String getRefSchema(IForeignKey fk) {
        return fk.valueOf("@foreignSchemaName");
    }

    /**
     * Gathers the names of all foreign keys across every table of the database metadata. Repeated
     * names, such as the elements of a composite key, collapse in the set.
     */
    public static Set<String> getAllFKNames(IDatabase db) {
        IDBMetaData dbMetaData = db.getDBMetaData();
        Set<String> result = new HashSet<String>();
        List<IForeignKey> fks = dbMetaData
                .selectElements("temp:Table/temp:ForeignKey");
        for (IForeignKey fk : fks)
            result.add(fk.valueOf("@name"));
        return result;
    }

    /**
     * Returns null when isMappingValid fails, so a non-null result means the table exists in the
     * metadata. The schema comes from DomainModelHelper.getCurrentSchema unless the sync model
     * ignores schemas.
     */
    public static String getQualifiedTable(IMFElement element, DBSyncModel syncModel) {
        if (!isMappingValid(element)) {
            return null;
        }
        String table = element.valueOf("@db:table");
        String schema = syncModel.ignoreSchema() ? null : DomainModelHelper
                .getCurrentSchema(element);
        return getQualifiedName(schema, table);
    }
    
    /**
     * Qualifies the attribute's sequence with its parent entity's schema. Unlike the table
     * helpers, it does not consult ignoreSchema.
     */
    public static String getQualifiedSequence(Attribute attribute) {
        String schema = attribute.getParent().getSchema();
        return getQualifiedName(schema, attribute.getSequenceName());
    }
    
    /**
     * A blank or null prefix yields the bare name; otherwise prefix and name are joined with a
     * dot.
     */
    public static String getQualifiedName(String prefix, String name) {
        if (!StringUtils.isBlank(prefix)) {
            return prefix + "." + name;
        } else {
            return name;
        }
    }
    
    public static String getJoinColumn(IDomainClass entity, String attribute) {
        if (entity.getSuperDomainClass() != null) {
            IGeneralization gen = entity.getGeneralization();
            for (IJoinColumn jc : gen.getJoinColumnList())
                if (jc.valueOf("@attribute").equals(attribute))
                    return jc.valueOf("@name");
        }
        return null;
    }

    // returns the column of the target entity that the join column refers to
    public static String getTargetKeyColumn(IMFElement mfElement,
            JoinColumn joinColumn) {
        // A join column of a generalization foreign key refers to the super entity's column of the
        // same name, so its own name is the answer.
        if (joinColumn.getParent() instanceof ForeignKey
            && joinColumn.getParent().getParent() instanceof Generalization) {
            return joinColumn.getColumnName();
        }
        // Otherwise the target entity is looked up in the sync model first. For a subclass, the
        // generalization join column for the attribute gives the key column; for a root entity not
        // in status INOUT, the attribute node's column does. In every other case, including a
        // subclass without a matching join column or an entity missing from the sync model, the
        // domain model is consulted through getLocalKeyColumn.
        String entityId = joinColumn.getTargetEntityId();
        String attributeId = joinColumn.getAttributeId();
        Entity syncEntity = (Entity) joinColumn.getParent().getNodeById(entityId);
        if (syncEntity != null) {
            Generalization gen = syncEntity.getGeneralization();
            if (gen != null) {
                for (JoinColumn jc : gen.getJoinColumns())
                    if (jc.getAttributeId().equals(attributeId))
                        return jc.getColumnName();
            } else if (syncEntity.getStatus() != Constants.Status.INOUT) {
                return ((Attribute) syncEntity.getNodeById(attributeId)).getColumn();
            }
        }
        return getLocalKeyColumn(mfElement, entityId, attributeId);
    }

    public static String getLocalKeyColumn(IMFElement mfElement, String entityId, String attributeId) {
        IDomainClass modelEntity = (IDomainClass) mfElement.getElementById(entityId);
        if (modelEntity != null) {
            if (modelEntity.getSuperDomainClass() != null) {
                return StringUtils.defaultIfEmpty(modelEntity.valueOf(
                    "Generalization/db:JoinColumn[@attribute = '"
                    + attributeId + "']/@name"), null);
            } else {
                return StringUtils.defaultIfEmpty(modelEntity.valueOf("Attribute[@id = '"
                    + attributeId + "']/@db:column"), null);
            }
        }
        return null;
    }
    
    /**
     * Produces the one-line label that the script builders write after '--' above each statement.
     * Generalizations and generalization foreign keys show sub and super entity by name or id, and
     * relationship keys show the role name and id. Indexes are marked FK INDEX when they sit under
     * a relationship role, and attributes are prefixed with their entity's model name.
     */
    public static String getElementComment(SyncNode node) {
        if (node instanceof JobStore) {
            return "Job Store Mapping";
        } else if (node instanceof DataServices) {
            return "Data Services Mapping";
        } else if (node instanceof Generalization) {
            IDomainClass subEntity = (IDomainClass) node.getWebMLElementById(((Generalization) node).getEntityId());
            IDomainClass superEntity = (IDomainClass) node.getWebMLElementById(((Generalization) node).getSuperEntityId());
            return "GEN FK: " + getNameOrId(subEntity) + " --> " + getNameOrId(superEntity);
        } else if (node instanceof ForeignKey) {
            if (((ForeignKey) node).isGeneralizationFK()) {
                IDomainClass subEntity = (IDomainClass) node.getWebMLElementById(((ForeignKey) node).getSourceEntityId());
                IDomainClass superEntity = (IDomainClass) node.getWebMLElementById(((ForeignKey) node).getTargetEntityId());
                return "GEN FK: " + getNameOrId(subEntity) + " --> " + getNameOrId(superEntity);
            } else {
                String roleId = ((ForeignKey) node).getRelationshipRoleId();
                // The role is looked up by id and its name read directly, so this branch expects
                // the role to be present in the model.
                IAssociationRole rel = (IAssociationRole) node.getWebMLElementById(roleId);
                return "REL FK: " + rel.valueOf("@name") + " [" + roleId + "]";
            }
        } else if (node instanceof Index) {
            if (node.getParent() instanceof RelationshipRole) {
                return "FK INDEX: " + ((Index) node).getName();
            } else {
                return "INDEX: " + ((Index) node).getName();
            }
        } else if (node instanceof Attribute) {
            return node.getParent().getModelName() + "." + node.getNameAndId();
        } else if (node instanceof RelationshipRole) {
            return node.getParent().getNameAndId();
        } else {
            return node.getNameAndId();
        }
    }
    
    /**
     * Renders the statements as one script in list order. Each statement gets a comment line with
     * its label. A statement with an error message or exception is written only as '--' lines,
     * first the message and then the stack trace, so its SQL is left out of the script. Entries
     * are separated by a blank line.
     */
    public static StringBuffer getSQLScript(List<SQLStatement> sqlList) {
        StringBuffer sqlBuffer = new StringBuffer();
        Iterator<SQLStatement> iter = sqlList.iterator();
        while (iter.hasNext()) {
            SQLStatement stmt = iter.next();
            sqlBuffer.append("-- " + DBSyncHelper.getElementComment(stmt.getSyncNode()) + "\n");
            if (stmt.getError() != null || stmt.getException() != null) {
                if (stmt.getError() != null) {
                    for (String row : StringUtils.split(stmt.getError(), "\n")) {
                        sqlBuffer.append("-- " + row + "\n");
                    }
                }
                if (stmt.getException() != null) {
                    for (String row : StringUtils.split(ExceptionUtils.getStackTrace(
                            stmt.getException()), "\n")) {
                        sqlBuffer.append("-- " + row + "\n");
                    }
                }
            } else {
                sqlBuffer.append(stmt.getUpdate());
            }
            sqlBuffer.append("\n\n");
        }
        return sqlBuffer;
    }

    /**
     * Builds the script that undoes the first lastStatement rollback statements, taken in order
     * across the statements' rollback lists. It writes them in reverse so the latest change is
     * undone first. Each label is attached to the last rollback collected for its statement, which
     * after reversal puts the label ahead of that statement's rollbacks.
     */
    public static StringBuffer getRollbackSQLScript(List<SQLStatement> sqlList, int lastStatement) {
        // The statement the comment refers to is the last statement of the update 
        List<String> statements = new ArrayList<String>();
        Iterator<SQLStatement> iter = sqlList.iterator();
        while (iter.hasNext()) {
            SQLStatement stmt = iter.next();
            String comment = "-- " + DBSyncHelper.getElementComment(stmt.getSyncNode()) + "\n";
            Iterator<String> i = stmt.getRollbacks().iterator();
            while (i.hasNext()) {
                String sql = i.next();
                if (!i.hasNext()) {
                    statements.add(comment + StringUtils.defaultString(sql));
                } else {
                    statements.add(sql);
                }
                // At the limit, a rollback that is not its statement's last still receives the
                // label. Example with A:[a1,a2], B:[b1,b2] and lastStatement 3: the list gets a1,
                // then '--A' plus a2, then b1 hits the limit and becomes '--B' plus b1. The output
                // order is b1, a2, a1.
                if (statements.size() >= lastStatement) {
                    if (i.hasNext()) {
                        statements.remove(statements.size() - 1);
                        statements.add(comment + StringUtils.defaultString(sql));
                    }
                    break;
                }
            }
            if (statements.size() >= lastStatement) {
                break;
            }
        }
        int size = statements.size();
        StringBuffer sqlBuffer = new StringBuffer();
        ListIterator<String> iter1 = statements.listIterator(size);
        while (iter1.hasPrevious()) {
            String sql = iter1.previous();
            // Blank entries are skipped, and each kept entry is trimmed and ended with a semicolon
            // and a newline.
            if (!StringUtils.isBlank(sql)) {
                sql = sql.trim();
                sqlBuffer.append(sql);
                sqlBuffer.append(";\n");
            }
        }
        return sqlBuffer;
    }

    /**
     * Records on the sync node the ids it depends on. These are the derivation dependencies of the
     * element itself, then its owning class and that class's ancestors for an attribute. For an
     * association or a role, they are the source and target classes of the association with their
     * ancestors.
     */
    public static void addDependencies(IMFElement element,
            SyncNode targetElement) throws Exception {
        for (String depId : DerivationPlugin.getDependencies(element))
            targetElement.addDependency(depId);
        // Derivation dependencies were taken from the role itself; the class dependencies come
        // from its association.
        if (element instanceof IAssociationRole)
            element = element.getParentElement();
        if (element instanceof IAttribute) {
            for (IDomainClass entity : DomainClassHelper
                    .getAncestorEntitiesAndSelf((IDomainClass) element
                            .getParentElement()))
                targetElement.addDependency(entity.valueOf("@id"));
        } else if (element instanceof IAssociation) {
            for (IDomainClass entity : DomainClassHelper
                    .getAncestorEntitiesAndSelf(getSourceEntity((IAssociation) element)))
                targetElement.addDependency(entity.valueOf("@id"));
            for (IDomainClass entity : DomainClassHelper
                    .getAncestorEntitiesAndSelf(getTargetEntity((IAssociation) element)))
                targetElement.addDependency(entity.valueOf("@id"));
        }
    }

    public static IDomainClass getSourceEntity(IAssociation rel) {
        return rel.getSourceDomainClass();
    }

    public static IDomainClass getTargetEntity(IAssociation rel) {
        return rel.getTargetDomainClass();
    }

    /**
     * A role of type IAssociationRole1 leads to the association's target class; any other role
     * leads to its source.
     */
    public static final IDomainClass getTargetEntity(IAssociationRole role) {
        if (role instanceof IAssociationRole1)
            return getTargetEntity(role.getParentAssociation());
        return getSourceEntity(role.getParentAssociation());
    }

    /**
     * An element counts as view based when it is derived from a query or its table is a view.
     */
    public static boolean isViewBased(IMFElement element) {
        return isDerived(element) || isViewMapped(element);
    }

    /**
     * The check is made on the two end classes, not on the relationship itself; either end being
     * derived or view mapped is enough.
     */
    public static boolean isSourceOrTargetViewBased(IAssociation rel) {
        IMFElement source = getSourceEntity(rel);
        IMFElement target = getTargetEntity(rel);
        return isDerived(source) || isDerived(target)
                || isViewMapped(source) || isViewMapped(target);
    }

    public static boolean isDerived(IMFElement element) {
        // roles and relationships are derived if either role has a derivation query
        if (element instanceof IAttribute) {
            // Attributes and classes are derived when their own @derivationQuery is not blank;
            // element types not handled here never are.
            return isDerivationQuerySet(element);
        } else if (element instanceof IDomainClass) {
            return isDerivationQuerySet(element);
        } else if (element instanceof IAssociationRole) {
            if (isDerivationQuerySet(element))
                return true;
            // A role also counts as derived when the opposite role carries the query.
            if (element instanceof IAssociationRole1) {
                return isDerivationQuerySet(((IAssociation) element
                        .getParentElement()).getAssociationRole2());
            } else if (element instanceof IAssociationRole2) {
                return isDerivationQuerySet(((IAssociation) element
                        .getParentElement()).getAssociationRole1());
            }
            return false;
        } else if (element instanceof IAssociation) {
            return isDerivationQuerySet(((IAssociation) element)
                    .getAssociationRole1())
                    || isDerivationQuerySet(((IAssociation) element)
                            .getAssociationRole2());
        } else {
            return false;
        }
    }

    private static boolean isDerivationQuerySet(IMFElement element) {
        return !StringUtils.isBlank(element.valueOf("@derivationQuery"));
    }

    private static boolean isViewMapped(IMFElement element) {
        if ("true".equals(element.valueOf("@db:isView")))
            return true;
        ITable table = DomainModelHelper.getTableMetaData(element);
        if (table != null && "VIEW".equalsIgnoreCase(table.valueOf("@type")))
            return true;
        return false;
    }

    public static String getNameOrId(IMFElement element) {
        if (element == null)
            return null;
        String name = element.valueOf("@name");
        if (!name.equals(""))
            return name;
        else
            return element.valueOf("@id");
    }

    /**
     * Formats the element as 'name [id]', leaving the name part empty when there is none.
     */
    public static String getNameAndId(IMFElement element) {
        if (element == null)
            return null;
        else
            return element.valueOf("@name") + " [" + element.valueOf("@id")
                    + "]";
    }

    /**
     * Serializes the element as pretty-printed XML with UTF-8 encoding, passing 127 as the
     * writer's highest allowed character. Leading whitespace is stripped from the text.
     */
    public static String toXMLString(Element elem) {
        try {
            StringWriter sw = new StringWriter();
            OutputFormat outFormat = OutputFormat.createPrettyPrint();
            outFormat.setEncoding("UTF-8");
            FilteredXMLWriter xmlWriter = new FilteredXMLWriter(sw, outFormat,
                    null);
            xmlWriter.setMaximumAllowedCharacter(127);
            xmlWriter.write(elem);
            xmlWriter.flush();
            xmlWriter.close();
            sw.flush();
            sw.close();
            return StringUtils.stripStart(sw.toString(), null);
        } catch (IOException e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            return "<io-exception message=\"" + StringEscapeUtils.escapeXml(e.getMessage()) + "\">"
                + StringEscapeUtils.escapeXml(sw.toString()) + "</io-exception>";
        }
    }

    // pre: rel is a O:N or 1:N relationship
    // post: returns the navigation role that contains the column foreign keys
    // to
    // the opposite related entity if available and relationship is one-to-many,
    // null otherwise
    public static IAssociationRole getForeignKeyMappedRole(IAssociation rel,
            DBSyncModel syncModel) {
        // Finds which end class shares the relationship's table. When neither does, or the
        // relationship has no valid mapping, the result is null.
        IDomainClass source = getSourceEntity(rel);
        IDomainClass target = getTargetEntity(rel);
        String relTable = DBSyncHelper.getQualifiedTable(rel, syncModel);
        if (StringUtils.isBlank(relTable))
            return null;
        IDomainClass entity = null;
        if (relTable.equals(DBSyncHelper.getQualifiedTable(source, syncModel)))
            entity = source;
        else if (relTable.equals(DBSyncHelper
                .getQualifiedTable(target, syncModel)))
            entity = target;
        else
            return null;
        // Collects the key columns of that class as they appear in its table: generalization join
        // columns for a subclass, key attribute columns for a root.
        Set<String> keyColumns = new HashSet<String>();
        if (entity.getSuperDomainClass() != null) {
            // subclass -> use generalization JoinColumn
            IGeneralization gen = entity.getGeneralization();
            for (IJoinColumn jc : gen.getJoinColumnList())
                keyColumns.add(jc.valueOf("@name"));
        } else {
            // root -> use Attribute/@db:column
            for (IAttribute attr : DomainClassHelper.getKeyAttributes(entity))
                keyColumns.add(attr.valueOf("@db:column"));
        }
        // The role whose join columns are exactly those key columns, compared as sets with order
        // ignored, refers to the class's own key, and the opposite role is returned. Example: the
        // relationship and target class are both in ORDERS with key {ID}, and role 1 has join
        // columns {ID}, so role 2 is returned.
        Set<String> roleKeyColumns = new HashSet<String>();
        for (IJoinColumn jc : rel.getAssociationRole1().getJoinColumnList()) {
            roleKeyColumns.add(jc.valueOf("@name"));
        }
        if (roleKeyColumns.equals(keyColumns))
            return rel.getAssociationRole2();
        roleKeyColumns = new HashSet<String>();
        for (IJoinColumn jc : rel.getAssociationRole2().getJoinColumnList()) {
            roleKeyColumns.add(jc.valueOf("@name"));
        }
        if (roleKeyColumns.equals(keyColumns))
            return rel.getAssociationRole1();
        return null;
    }

    /**
     * Strips a prefix compared case-insensitively by cutting as many characters as the prefix has:
     * ('QRTZ_JOBS', 'qrtz_') gives 'JOBS'. A null name, a blank prefix or a name equal to the
     * prefix is returned unchanged, so a match never yields an empty string.
     */
    public static String removePrefix(String name, String prefix) {
        if (name == null || StringUtils.isBlank(prefix)
                || name.equalsIgnoreCase(prefix))
            return name;
        if (name.toUpperCase().startsWith(prefix.toUpperCase()))
            return name.substring(prefix.length());
        return name;
    }

    public static List<String> getJobStoreTables(IDatabase db) {
        IWebProject webProject = db.getWebProject();
        if (!"Database".equals(webProject.valueOf("@jobStoreType"))) {
            return Collections.emptyList();
        }
        if (!db.valueOf("@id").equals(webProject.valueOf("@db:jobDatabase"))) {
            return Collections.emptyList();
        }
        // The job schema defaults to the database's own schema and the table prefix to QRTZ_, so
        // with schema APP a table T becomes 'APP.QRTZ_T'.
        String jobSchema = StringUtils.defaultIfEmpty(webProject.valueOf("@db:jobSchema"),
                db.valueOf("@schema"));
        String tablePrefix = StringUtils.defaultIfEmpty(
                db.getWebProject().valueOf("@db:jobTablePrefix"), "QRTZ_");

        List<String> jobStoreTables = new ArrayList<String>();
        for (String table : DBConstants.DEFAULT_JOB_TABLES) {

            jobStoreTables.add(getQualifiedName(jobSchema, tablePrefix + table).toUpperCase());
        }
        return jobStoreTables;
    }

    public static List<String> getDataServicesTables(IDatabase db) {
        IWebProject webProject = db.getWebProject();
        // Uses the same scheme for data services tables. The list is empty when the domain model
        // has no data services or none with service classes; the schema falls back to the database
        // schema and the prefix to WR_.
        if (webProject.getDomainModel().getDataServices() == null
            || webProject.getDomainModel().getDataServices().getServiceClassList().isEmpty()) {
            return Collections.emptyList();
        }
        String jobSchema = StringUtils.defaultIfEmpty(webProject.valueOf("@db:dataServicesSchema"),
                db.valueOf("@schema"));
        String tablePrefix = StringUtils.defaultIfEmpty(
                db.getWebProject().valueOf("@db:dataServicesTablePrefix"), "WR_");

        List<String> jobStoreTables = new ArrayList<String>();
        for (String table : DBConstants.DEFAULT_DATA_SERVICES_TABLES) {

            jobStoreTables.add(getQualifiedName(jobSchema, tablePrefix + table).toUpperCase());
        }
        return jobStoreTables;
    }

    public static boolean isColumnAlreadyMapped(IAttribute modelAttribute) {
        if (modelAttribute.valueOf("@key").equals("true")) {
            return false;
        }
        String column = modelAttribute.valueOf("@db:column");
        if (StringUtils.isBlank(modelAttribute.valueOf("@db:table"))
            && !StringUtils.isBlank(column)) {
            IDomainClass dClass = modelAttribute.getParentDomainClass();
            Set<String> parentTableColumns = new HashSet<String>();

            // Add all of the parent table columns which are mapped by the attributes
            List<IAttribute> attributes = dClass.getAttributeList();
            // Columns of all other attributes in the class count; equals leaves the attribute
            // itself out.
            for (IAttribute attr : attributes) {
                if (!attr.equals(modelAttribute)) {
                    parentTableColumns.add(attr.valueOf("@db:column"));
                }
            }
            // Add all of join columns related to the same table
            String table = dClass.valueOf("@db:table");
            Set<IAssociation> rels = new HashSet<IAssociation>();
            rels.addAll(DomainClassHelper.getAllIncomingRelationships(dClass));
            rels.addAll(DomainClassHelper.getAllOutgoingRelationships(dClass));
            // Join columns of relationships in either direction count only when the relationship
            // is mapped to the class's table. The set keeps a self-relationship, found both
            // incoming and outgoing, from being visited twice.
            for (IAssociation rel : rels) {
                if (table.equals(rel.valueOf("@db:table"))) {
                    for (IJoinColumn jc : rel.<IJoinColumn>selectElements(".//db:JoinColumn")) {
                        parentTableColumns.add(jc.valueOf("@name"));
                    }
                }
            }
            return parentTableColumns.contains(column);
        } else {
            return false;
        }

    }

}
