/*
 * Validates how a persistent domain class, given as a dom4j element, is mapped onto a relational
 * database. It compares the class's mapping-namespace attributes (database, schema, table, column,
 * join columns, ID generator, flags) with database metadata obtained through the explorer. doCheck
 * is the entry point: it first runs model-only checks, then resolves the database, its metadata,
 * the schema and the table in that order, stopping at the first level that fails. Only after that
 * does it descend into per-attribute, primary key, generalization, view flag and association role
 * column checks. Findings go through the inherited createProblem builder, usually tagged with the
 * mapping property tab and often carrying a quick fix from fixFactory. Tables are compared as
 * "schema.table" strings against DatabaseInfo's names.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.WebMLPropertyGroup;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.ide.model.validation.web.DbMappingProblem;
import com.cyderex.model.Constants;
import com.cyderex.model.ProjectType;
import com.cyderex.model.domain.DataType;
import com.cyderex.model.domain.Duration;
import com.cyderex.model.elements.AttributeElements;
import com.cyderex.model.elements.DomainClassElements;
import com.cyderex.model.elements.RoleElements;
import com.cyderex.model.query.webold.domain.DatabaseInfo;
import com.cyderex.model.query.webold.domain.DatabaseInfo.TableInfo;

import java.sql.Types;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Relies on explorer, helper, fixFactory, projectType and createProblem, which are inherited and
 * not declared here; the type parameter T is not used by any member.
 */
public class DomainClassDbMappingCheck<T> extends AbstractWebCheck {

	public DomainClassDbMappingCheck() {
		super("Class");
	}

	/**
	 * This check asserts that in a multikey entity every key attribute must be
	 * mapped over a different column of the database table.
	 */
	private void checkMultiKeyAttributes(Element domainClass, final Collection<Element> keyAttributes) {
		// Precondition: doCheck calls this only when the class has more than one key attribute;
		// the assert fires only when assertions are enabled.
		assert keyAttributes.size() > 1;
		Multimap<String, Element> map = HashMultimap.create();
		for (Element keyAttr: keyAttributes) {
			// Key attributes with no column or an empty column are skipped, so they can never
			// collide with each other.
			String keyCol = keyAttr.attributeValue(QName.get("column", Constants.MAPPING_NS), null);
			if (Strings.isNullOrEmpty(keyCol)){
				continue;
			}
			map.put(keyCol, keyAttr);
		}

		// asMap groups key attributes by their column, and any group with two or more members is a
		// conflict. For example, keys a and b both mapped on ID_COL form one group of two.
		for (Entry<String, Collection<Element>> entry : map.asMap().entrySet()) {
			Collection<Element> set = entry.getValue();
			if (set.size() <= 1) {
				continue;
			}
			String keyCol = entry.getKey();
			// Every attribute in a colliding group gets its own problem, so in the a/b example two
			// problems are reported, one naming a and one naming b.
			for (Element keyAttr : set) {
				String keyAttrName = AttributeElements.getName(keyAttr);
				createProblem(DbMappingProblem.INCONSISTENCY, "The key attribute %s is mapped on the column %s which is already used by another key attribute.",
						keyAttrName, keyCol).propertyTabId(WebMLPropertyGroup.MAPPING.getId()).add();
			}
		}
	}

	private void checkReservedHibernateAttributeNames(Element domainClass, Collection<Element> attributes) {
		for (Element attribute: attributes) {
			String attributeName = AttributeElements.getName(attribute);
			// The comparison is exact and case-sensitive: an attribute named "id" is flagged,
			// while "ID" or "Id" are not.
			if (attributeName.equals("id")) {
				createProblem(DbMappingProblem.FRAGILITY, "The attribute %s uses a Hibernate reserved name that can generate problems in entity based HQL queries (use ID instead).", attributeName).add();
			}
		}
	}

	/**
	 * Checks the ID generator of the single key attribute against the
	 * auto-increment columns of the table and the available sequences.
	 */
	private void checkSingleKeyAttribute(Element keyAttribute, TableInfo tableInfo, DatabaseInfo dbInfo, String currentSchema) {
		String columnName = keyAttribute.attributeValue(QName.get("column", Constants.MAPPING_NS));
		// A column counts as auto-increment only when it is named and appears in the table's
		// auto-increment column list; an unmapped key is never auto-increment.
		boolean isAutoIncrement = !Strings.isNullOrEmpty(columnName) && tableInfo.getAutoIncrementColumnNames().contains(columnName);

		String idGen = keyAttribute.attributeValue(QName.get("idGenerator", Constants.MAPPING_NS));
		// The branches are exclusive: an auto-increment column with any non-identity generator,
		// including sequence, reports only the identity problem, and the sequence lookup runs only
		// when that first test fails.
		if (!"identity".equals(idGen) && isAutoIncrement) {
			IFix<?> fix = fixFactory.changeAttribute("Set the identity ID generator", "db:idGenerator", "identity");
			// The fix is wrapped with a selector for this key attribute's id, so it is aimed at
			// the attribute element rather than at the class being checked.
			fix = fixFactory.distributed("Attribute[@id='" + AttributeElements.getId(keyAttribute) + "']", fix);
			createProblem(DbMappingProblem.INCONSISTENCY, "The ID generator is invalid for the mapping column %s of "
					+ "the key attribute %s", columnName, AttributeElements.getName(keyAttribute))
					.propertyTabId(WebMLPropertyGroup.MAPPING.getId())
					.withFix(fix)
					.add();
		}
		else if ("sequence".equals(idGen)) {
			String sequenceName = keyAttribute.attributeValue(QName.get("sequenceName", Constants.MAPPING_NS), "");
			// Sequence names in DatabaseInfo are schema-qualified, so the lookup key is built the
			// same way: schema "APP" and sequence "SEQ_ORDER" give "APP.SEQ_ORDER".
			if (!dbInfo.getSequenceNames().contains(currentSchema + "." + sequenceName)) {
				IFix<?> fix = fixFactory.changeAttribute("Choose another available sequence or a different ID generator", "db:sequenceName", null);
				fix = fixFactory.distributed("Attribute[@id='" + AttributeElements.getId(keyAttribute) + "']", fix);
				createProblem(DbMappingProblem.MISMATCH, "The sequence %s is not valid for the key attribute %s",
						sequenceName, AttributeElements.getName(keyAttribute))
						.propertyTabId(WebMLPropertyGroup.MAPPING.getId())
						.withFix(fix)
						.add();
			}
		}
	}

	/**
	 * Assert that the primary key of the class has the id attributes in
	 * correspondence with the primary key columns in case the class is not a
	 * sub-class.
	 */
	private boolean checkPrimaryKey(Element domainClass, Collection<Element> keyAttributes, TableInfo tableInfo, DatabaseInfo dbInfo, String currentSchema) {
		// Without table metadata, or for a class with a Generalization child, no primary key
		// problem is reported and true is returned. Sub-classes instead have their keys validated
		// through their join columns in checkGeneralization.
		if (tableInfo == null || domainClass.selectSingleNode("Generalization") != null) {
			return true;
		}
		Set<String> mappedColumns = Sets.newTreeSet();
		for (Element keyAttribute : keyAttributes) {
			// A key attribute without a column contributes "" to the set, which cannot match a
			// real primary key column name.
			mappedColumns.add(keyAttribute.attributeValue(QName.get("column", Constants.MAPPING_NS), ""));
		}
		Set<String> pkColumns = Sets.newTreeSet();
		for (String columnName : tableInfo.getColumnNames()) {
			Element columnInfo = tableInfo.getColumn(columnName);
			// A column counts as part of the primary key only when its metadata element has
			// primaryKey exactly "true".
			if (columnInfo != null && "true".equals(columnInfo.attributeValue("primaryKey"))) {
				pkColumns.add(columnInfo.attributeValue("name"));
			}
		}
		// The mapped key columns must cover every primary key column, while extra mapped columns
		// are tolerated. For example, PK {A, B} with the key mapped on A reports "[A, B]"; a table
		// with no primary key never reports anything.
		if (!pkColumns.isEmpty() && !mappedColumns.containsAll(pkColumns)) {
			createProblem(DbMappingProblem.MISMATCH, "The primary key columns %s are not correctly mapped to the key attributes", pkColumns)
			.propertyTabId(WebMLPropertyGroup.MAPPING.getId())
			.add();
			// Returning false makes doCheck skip the ID generator check, which depends on a
			// consistent key mapping.
			return false;
		}
		return true;
	}

	@Override
	protected void doCheck(Element domainClass) {
		// Classes of volatile duration, and in BPM projects classes that belong to the system
		// model, produce no mapping problems at all.
		if (DomainClassElements.getDuration(domainClass) == Duration.VOLATILE) {
			return;
		}
		if (ProjectType.BPM == projectType) {
			if (DomainModelHelper.isSystemModelPart(domainClass)) {
				return;
			}
		}
		String name = DomainClassElements.getName(domainClass);
		Collection<Element> keyAttributes = explorer.domainModel().getKeyAttributes(domainClass);
		// Key attribute ids are collected into a set so that the join column checks can test by id
		// whether a referenced attribute is a key.
		Collection<String> keyAttributesIds = Sets.newHashSet();
		for (Element keyAttr : keyAttributes) {
			keyAttributesIds.add(AttributeElements.getId(keyAttr));
		}
		Collection<Element> attributes = DomainClassElements.getAttributes(domainClass);
		String table = domainClass.attributeValue(QName.get("table", Constants.MAPPING_NS));
		// The multi-key and reserved-name checks need only the model, so they run before any
		// database lookup and still report when the database cannot be resolved.
		if (keyAttributes.size() > 1) {
			checkMultiKeyAttributes(domainClass, keyAttributes);
		}
		checkReservedHibernateAttributeNames(domainClass, attributes);
		String dbId = domainClass.attributeValue(QName.get("database", Constants.MAPPING_NS));
		// From here on each resolution step returns as soon as it fails, so a class with an
		// unspecified database reports only that problem plus the model-only ones.
		if (Strings.isNullOrEmpty(dbId)) {
			createProblem(DbMappingProblem.MISSING, "The mapping database of the class %s is unspecified.", name)
			.propertyTabId(WebMLPropertyGroup.MAPPING.getId()).add();
			return;
		}
		Optional<Element> dbOpt = Strings.isNullOrEmpty(dbId) ? null : explorer.getByIdOptional(dbId);
		if (dbOpt != null && !dbOpt.isPresent()) {
			createProblem(StructureProblem.INVALID, "The mapping database %s of the class %s is not valid", dbId, name).propertyTabId(WebMLPropertyGroup.MAPPING.getId()).add();
			return;
		}
		// dbOpt is non-null and present at this point, so get() cannot throw.
		Element db = dbOpt.get();
		// skip the checks when the database has no metadata
		Element metadata = db.element(QName.get("DBMetaData",Constants.TEMP_NS));
		if (metadata == null) {
			return;
		}

		Optional<DatabaseInfo> dbInfoOpt = explorer.dataMapping().getDatabaseInfo(db);
		// The metadata element exists but no DatabaseInfo could be built from it. The invalid
		// database problem is reported only when a table is set, and the model-only attribute
		// checks still run afterwards.
		if (!dbInfoOpt.isPresent()) {
			if (!Strings.isNullOrEmpty(table)) {
				IFix<?> fix = fixFactory.removeAttribute("Remove the invalid database attribute.", "db:database");
				createProblem(StructureProblem.INVALID, "The mapping database %s of the class %s is not valid.", db.getName(), name)
				.propertyTabId(WebMLPropertyGroup.MAPPING.getId())
				.withFix(fix)
				.add();
			}
			checkNotConnectedEntityMapping(table, domainClass, attributes);
			return;
		}
		DatabaseInfo dbInfo = dbInfoOpt.get();
		if (dbInfo.isPartial()) {
			// skip other checks if metadata are partial
			checkNotConnectedEntityMapping(table, domainClass, attributes);
			return;
		}
		String schema = domainClass.attributeValue(QName.get("schema", Constants.MAPPING_NS));
		// An empty class schema is not an error; it falls back to the database element's schema
		// when the qualified table name is built.
		if (!Strings.isNullOrEmpty(schema) && !dbInfo.getSchemaNames().contains(schema)) {
			createProblem(DbMappingProblem.MISMATCH, "The schema %s of the class %s is not valid", schema, name).propertyTabId(WebMLPropertyGroup.MAPPING.getId()).add();
			return;
		}
		if (Strings.isNullOrEmpty(table)) {
			createProblem(DbMappingProblem.MISSING, "The mapping table of the class %s is unspecified.", name).propertyTabId(WebMLPropertyGroup.MAPPING.getId()).add();
			return;
		}
		String currentSchema;
		if (!Strings.isNullOrEmpty(schema)) {
			currentSchema = schema;
		}
		else {
			// For example, an empty class schema, a database schema "APP" and table "ORDERS" give
			// "APP.ORDERS"; if both schemas are empty the name is ".ORDERS".
			currentSchema = db.attributeValue("schema", "");
		}
		String tableName = currentSchema + "." + table;

		// Matching is an exact string comparison against DatabaseInfo's qualified table names, so
		// the schema must agree as well.
		if (!dbInfo.getTableNames().contains(tableName)) {
			IFix<?> fix = fixFactory.removeAttribute("Remove the invalid table attribute.", "db:table");
			createProblem(DbMappingProblem.MISMATCH, "The mapping table %s of the class %s is not valid.", table, name).
			propertyTabId(WebMLPropertyGroup.MAPPING.getId()).
			withFix(fix).
			add();
			return;
		}

		// Each attribute is checked against the table it actually uses, either its own db:table or
		// the class's table, which checkAttributeMapping resolves by itself.
		for (Element attribute : attributes) {
			checkAttributeMapping(attribute, dbInfo, keyAttributesIds);
		}
		TableInfo tableInfo = dbInfo.getTable(tableName);
		// The ID generator is checked only for exactly one key attribute, and only when
		// checkPrimaryKey reports no mismatch.
		if (keyAttributes.size() == 1 && checkPrimaryKey(domainClass, keyAttributes, tableInfo, dbInfo, currentSchema)) {
			checkSingleKeyAttribute(keyAttributes.iterator().next(), tableInfo, dbInfo, currentSchema);
		}

		// checkGeneralization returns immediately for classes without a Generalization child.
		checkGeneralization(domainClass, tableName, dbInfo, tableInfo, tableName, keyAttributesIds);

		// The view flag is compared only for classes with no derivation query: db:isView must be
		// "true" exactly when the qualified name is among the database's view names.
		if (Strings.isNullOrEmpty(domainClass.attributeValue("derivationQuery"))) {
			// check is view flag
			boolean isView = "true".equals(domainClass.attributeValue(QName.get("isView", Constants.MAPPING_NS)));
			boolean containsViewName = dbInfo.getViewNames().contains(tableName);
			if (!isView && containsViewName) {
				IFix<?> fix = fixFactory.changeAttribute("Check the 'Database View' flag", "db:isView", "true");
				createProblem(DbMappingProblem.INCONSISTENCY, "The class %s is mapped over a view and the 'Database View' flag is not checked.", name)
				.propertyTabId(WebMLPropertyGroup.MAPPING.getId())
				.withFix(fix)
				.add();
			} else if (isView && !containsViewName) {
				IFix<?> fix = fixFactory.changeAttribute("Uncheck the 'Database View' flag", "db:isView", "false");
				createProblem(DbMappingProblem.INCONSISTENCY, "The class %s is mapped over a table and the 'Database View' flag is checked.", name)
				.propertyTabId(WebMLPropertyGroup.MAPPING.getId())
				.withFix(fix)
				.add();
			}
		}
		// Runs last, after the class's table is known to exist, to detect association roles that
		// map onto the same foreign column of this table.
		checksOutgoing_1_N_roleColumnsForForeignColumnMultipleMapping(domainClass, tableName, keyAttributes);
	}

	/**
	 * Fallback used when database metadata is missing or partial. It reports a missing table,
	 * otherwise only checks that each attribute declares its columns; the return value of
	 * checkAttributeMapping2 is not needed here because no column list exists to validate against.
	 */
	private void checkNotConnectedEntityMapping(String table, Element domainClass, Collection<Element> attributes) {
		if (Strings.isNullOrEmpty(table)) {
			createProblem(DbMappingProblem.MISSING, "The mapping table of the class %s is unspecified", DomainClassElements.getName(domainClass)).
			propertyTabId(WebMLPropertyGroup.MAPPING.getId()).add();
			return;
		}
		for (Element attribute : attributes) {
			checkAttributeMapping2(attribute);
		}
	}

	private void checksOutgoing_1_N_roleColumnsForForeignColumnMultipleMapping(Element domainClass,
			String tableName, Collection<Element> keyAttributes) {
		// Collects the incoming roles whose association maps onto this class's qualified table,
		// meaning the association's foreign columns live in this table.
		Map<Element, String> qTablesByRole = Maps.newHashMap();
		for (Element role : explorer.domainModel().getDirectIncomingRoles(domainClass)) {
			String qTable = getQTable(RoleElements.getAssociation(role));
			// getQTable returns "" when the association has no schema or table, and tableName
			// always contains ".", so unresolved associations never match.
			if (qTable.equals(tableName)) {
				qTablesByRole.put(role, StringUtils.removeStart(qTable, "."));
			}
		}
		if (qTablesByRole.isEmpty()) {
			return;
		}
		Multimap<String, Element> roleColumns = HashMultimap.create();
		// Columns that belong to the class's own key are excluded, because several roles may
		// legitimately reuse the key columns.
		Collection<String> keyColumns = getKeyColumns(domainClass, keyAttributes);
		for (Entry<Element, String> entry : qTablesByRole.entrySet()) {
			Element role = entry.getKey();
			Collection<String> columnsNames = Sets.newHashSet();
			// Using a set means a column listed twice in one role counts once for that role.
			for (Element c : Elements.elements(role, QName.get("JoinColumn", Constants.MAPPING_NS))) {
				columnsNames.add(c.attributeValue("name", ""));
			}
			String qTable = entry.getValue();
			for (String col : columnsNames) {
				if (!keyColumns.contains(col)){
					// Keys have the form "table.column" and map to the roles using that column.
					// For example, roles r1 and r2 both joining on CUST_ID in APP.ORDERS give the
					// key "APP.ORDERS.CUST_ID" with two roles.
					roleColumns.put(qTable + "." + col, role);
				}
			}
		}
		for (Entry<String, Collection<Element>> entry : roleColumns.asMap().entrySet()) {
			Collection<Element> coll = entry.getValue();
			if (coll.size() <= 1) {
				continue;
			}
			// Each role in a shared column gets its own problem listing the other roles sorted by
			// name, so r1 reports "r2" and r2 reports "r1".
			for (Element role : coll) {
				List<String> othersNames = Lists.newArrayList();
				for(Element other : coll) {
					// Compares by identity to leave out the role currently being reported.
					if (other != role) {
						othersNames.add(other.attributeValue("name", ""));
					}
				}
				Collections.sort(othersNames);
				String msg = Joiner.on(", ").join(othersNames);
				createProblem(
					DbMappingProblem.INCONSISTENCY,
					"The mapping column %s of the Association Role %s also maps the Association Role(s): %s",
					entry.getKey(),
					role.attributeValue("name", ""),
					msg
				).propertyTabId(WebMLPropertyGroup.MAPPING.getId()).add();
			}
		}
	}

	private void checkGeneralization(Element domainClass, String name, DatabaseInfo dbInfo, TableInfo tableInfo, String table,
			Collection<String> keyAttributesIds) {
		Element generalization = domainClass.element("Generalization");
		if (generalization == null) {
			return;
		}
		// The label only changes the wording of the messages: classes with a derivation query are
		// called derived classes, the others sub-classes.
		String type = !Strings.isNullOrEmpty(domainClass.attributeValue("derivationQuery")) ? "derived class" : "sub-class";
		List<Element> joinColumns = Elements.elements(generalization, QName.get("JoinColumn", Constants.MAPPING_NS));
		// Without join columns nothing else in the generalization can be validated, so the check
		// stops after reporting them missing.
		if (joinColumns.size() == 0) {
			createProblem(DbMappingProblem.MISSING, "The join columns of the generalization of the %s %s are missing", type, name).
			propertyTabId(WebMLPropertyGroup.MAPPING.getId()).add();
			return;
		}
		// tableInfo belongs to the class's own table, which doCheck looked up after confirming the
		// table exists.
		Set<String> columns = tableInfo.getColumnNames();
		Set<String> jcAttributes = null;

		// Maps each referenced key attribute id to its join columns, but only join columns whose
		// reference is a key attribute are added.
		Multimap<String, Element> joinedFKAttributes = HashMultimap.create();
		for (Element jc : joinColumns) {
			String jcAttr = jc.attributeValue("attribute", "");
			if (jcAttributes == null) {
				jcAttributes = Sets.newHashSet();
			}
			jcAttributes.add(jcAttr);
			String domainClassId = DomainClassElements.getId(domainClass);
			String jcName = jc.attributeValue("name", "");
			// Each join column gets two independent checks: whether the column exists in the table
			// and whether the referenced attribute is a key attribute. A single join column can
			// therefore raise both problems.
			if (!columns.contains(jcName)) {
				IFix<?> fix = fixFactory.removeGeneralizationJoinColumn("Remove the invalid join column '" + jcName + "'", jcName, null);
				// The fix is wrapped with an id() selector on the class, so it acts on the class
				// element that owns the generalization.
				fix = fixFactory.distributed("id('"+domainClassId+"')", fix);
				createProblem(DbMappingProblem.MISMATCH, "The join column '%s' of the %s '%s' is not valid", jcName, type, name)
				.propertyTabId(WebMLPropertyGroup.MAPPING.getId())
				.withFix(fix)
				.add();
			}
			if (!keyAttributesIds.contains(jcAttr)) {
				IFix<?> fix = fixFactory.removeGeneralizationJoinColumn("Remove the invalid join column '" + jcName + "'", null, jcAttr);
				fix = fixFactory.distributed("id('"+domainClassId+"')", fix);
				createProblem(DbMappingProblem.MISMATCH, "The referenced join attribute '%s' of the %s '%s' is not valid", jcAttr, type, name)
				.propertyTabId(WebMLPropertyGroup.MAPPING.getId())
				.withFix(fix)
				.add();
			}
			else {
				joinedFKAttributes.put(jcAttr, jc);
			}
		}
		for (Entry<String, Collection<Element>> entry : joinedFKAttributes.asMap().entrySet()) {
			Collection<Element> set = entry.getValue();
			if (set.size() <= 1) {
				continue;
			}
			String jcAttr = entry.getKey();
			for (Element jc : set) {
				String jcName = jc.attributeValue("name", "");
				IFix<?> fix = fixFactory.removeElement("Remove the duplicated join column '" + jcName + "'");
				// The selector picks the second join column that references the same attribute, so
				// applying the fix removes one duplicate and keeps the first. With three
				// duplicates, each of the three problems offers that same removal.
				fix = fixFactory.distributed("db:JoinColumn[@attribute = '" + jcAttr + "'][2]", fix);
				createProblem(DbMappingProblem.INCONSISTENCY, "The join column '%s' of the %s '%s' is duplicated", jcName, type, name)
				.propertyTabId(WebMLPropertyGroup.MAPPING.getId())
				.withFix(fix)
				.add();
			}
		}
		// Starts from all key attribute ids and removes those referenced by some join column. For
		// example, keys {k1, k2} with join columns referencing only k1 leave {k2}, which reports
		// incomplete join criteria.
		Set<String> nonJoinedAtts = Sets.newHashSet(keyAttributesIds);

		if (jcAttributes == null) {
			jcAttributes = Sets.newHashSet();
			for (Element jc : joinColumns) {
				String jcAttr = jc.attributeValue("attribute", "");
				jcAttributes.add(jcAttr);
			}
		}

		nonJoinedAtts.removeAll(jcAttributes);

		if (!nonJoinedAtts.isEmpty()) {
			createProblem(DbMappingProblem.INCONSISTENCY, "The join criteria of the %s %s are incomplete: one or more key attributes are not referenced", type, name).propertyTabId(WebMLPropertyGroup.MAPPING.getId()).add();
		}
	}

	/**
	 * Returns "schema.table" for an element's mapping; the schema falls back to the schema of the
	 * referenced database element. It returns "" when the element is null or either part stays
	 * empty.
	 */
	private String getQTable(Element elem) {
		if (elem == null) {
			return "";
		}
		String schema = elem.attributeValue(QName.get("schema", Constants.MAPPING_NS));
		if (Strings.isNullOrEmpty(schema)) {
			// An unknown or empty database id gives null through orNull, so no fallback schema is
			// applied.
			Element db = explorer.getByIdOptional(elem.attributeValue(QName.get("database", Constants.MAPPING_NS), "")).orNull();
			if (db != null) {
				schema = db.attributeValue("schema");
			}
		}
		String table = elem.attributeValue(QName.get("table", Constants.MAPPING_NS));
		if (Strings.isNullOrEmpty(schema) || Strings.isNullOrEmpty(table)) {
			return "";
		}
		return schema + "." + table;
	}

	/**
	 * Key columns are the key attributes' columns ("" when unmapped) for a class without a
	 * Generalization, and the generalization's join column names for a sub-class; a null class
	 * gives an empty list.
	 */
	private List<String> getKeyColumns(Element domainClass, Collection<Element> keyAttributes) {
		if (domainClass == null) {
			return Lists.newArrayList();
		}
		Element generalization = domainClass.element("Generalization");
		if (generalization == null) {
			List<String> keyAttrsCol = Lists.newArrayList();
			for (Element kAttr : keyAttributes) {
				keyAttrsCol.add(kAttr.attributeValue(QName.get("column", Constants.MAPPING_NS), ""));
			}
			return keyAttrsCol;
		}
		List<String> joinColsName = Lists.newArrayList();
		for (Element jc : Elements.elements(generalization, QName.get("JoinColumn", Constants.MAPPING_NS))) {
			joinColsName.add(jc.attributeValue("name", ""));
		}
		return joinColsName;
	}

	private void checkAttributeMapping(Element attribute, DatabaseInfo dbInfo, Collection<String> keyAttributesIds) {
		String name = AttributeElements.getName(attribute);
		boolean isSimpleImported = helper.isSimpleImported(attribute);
		boolean isSimpleCalculated = helper.isSimpleCalculated(attribute);
		String column = attribute.attributeValue(QName.get("column", Constants.MAPPING_NS), "");
		// checkAttributeMapping2 runs first and reports missing column declarations. It returns
		// true only for a database-stored BLOB that uses the default name, which turns off the
		// column-existence check below.
		boolean ignoreColumnMapping = checkAttributeMapping2(attribute);
		Element columnMetaData = null;
		String attrTable = attribute.attributeValue(QName.get("table", Constants.MAPPING_NS));
		Set<String> columns = Sets.newHashSet();
		// An attribute with its own db:table is externally mapped or derived. Its schema comes
		// from the attribute, then from the class, then from the class's database element.
		if (!Strings.isNullOrEmpty(attrTable)) {
			String schema = attribute.attributeValue(QName.get("schema", Constants.MAPPING_NS));
			if (Strings.isNullOrEmpty(schema)) {
				schema = attribute.getParent().attributeValue(QName.get("schema", Constants.MAPPING_NS), "");
			}
			String currentSchema = "";
			if (!Strings.isNullOrEmpty(schema)) {
				currentSchema = schema;
			}
			else {
				String parentDbId = attribute.getParent().attributeValue(QName.get("database", Constants.MAPPING_NS));
				if (!Strings.isNullOrEmpty(parentDbId)) {
					Element parentDb = explorer.getByIdOptional(parentDbId).orNull();
					if (parentDb != null) {
						currentSchema = parentDb.attributeValue("schema", "");
					}
				}
			}
			String type = !Strings.isNullOrEmpty(attribute.attributeValue("derivationQuery")) ? "derived" : "externally mapped";
			String currSchemaAndAttrTable = new StringBuilder(currentSchema).append(".").append(attrTable).toString();
			// In this branch and the next one, columns stays the empty set created above, so the
			// column check further down also reports the attribute's column as invalid unless that
			// check is skipped.
			if (!Strings.isNullOrEmpty(schema) && !dbInfo.getSchemaNames().contains(schema)) {
				createProblem(DbMappingProblem.MISMATCH, "The mapping schema %s of the attribute %s is not valid", schema, name).addTo(attribute);
			}
			else if (!dbInfo.getTableNames().contains(currSchemaAndAttrTable)) {
				IFix<?> fix = fixFactory.removeAttribute("Remove the invalid table attribute " + currSchemaAndAttrTable, "db:table");
				createProblem(DbMappingProblem.MISMATCH, "The mapping table %s of the %s attribute %s is not valid",
						currSchemaAndAttrTable, type, name)
						.propertyTabId(WebMLPropertyGroup.MAPPING.getId())
						.withFix(fix)
						.addTo(attribute);
			}
			else {
				if (dbInfo.getTableNames().contains(currSchemaAndAttrTable) && !Strings.isNullOrEmpty(column)) {
					// columnMetaData is looked up only when a column is named; if it stays null,
					// the type and CLOB checks at the end are skipped.
					columnMetaData = dbInfo.getTable(currSchemaAndAttrTable).getColumn(column);
				}
				columns = dbInfo.getTable(currSchemaAndAttrTable).getColumnNames();
				// The join columns of an externally mapped attribute must exist in the external
				// table and reference the class's key attributes.
				checkJoinColumns(attribute, name, type, dbInfo, columns, keyAttributesIds);
			}
		}
		else {
			// Without its own table, the attribute uses the class table, resolved with the same
			// schema fallback from class to database element.
			Element dClass = attribute.getParent();
			String dClassSchema = dClass.attributeValue(QName.get("schema", Constants.MAPPING_NS), "");
			if (Strings.isNullOrEmpty(dClassSchema)) {
				String dClassDbId = dClass.attributeValue(QName.get("database", Constants.MAPPING_NS));
				if (!Strings.isNullOrEmpty(dClassDbId)) {
					Element dClassDb = explorer.getByIdOptional(dClassDbId).orNull();
					if (dClassDb != null) {
						dClassSchema = dClassDb.attributeValue("schema", "");
					}
				}
			}
			String dClassTable = dClass.attributeValue(QName.get("table", Constants.MAPPING_NS), "");
			String dClassSchemaAndTable = new StringBuilder(dClassSchema).append(".").append(dClassTable).toString();
			// When the qualified class table is not among the known tables, columns stays empty
			// and no column metadata is set.
			if (dbInfo.getTableNames().contains(dClassSchemaAndTable)) {
				columns = dbInfo.getTable(dClassSchemaAndTable).getColumnNames();
			}
			if (dbInfo.getTableNames().contains(dClassSchemaAndTable) && !Strings.isNullOrEmpty(column)) {
				TableInfo tableInfo = dbInfo.getTable(dClassSchemaAndTable);
				// Metadata is taken only for columns the table actually has, so an unknown column
				// leaves columnMetaData null.
				if (tableInfo.getColumnNames().contains(column)) {
					columnMetaData = tableInfo.getColumn(column);
				}
			}
		}

		// Column existence is not checked for imported or calculated attributes, or for
		// database-stored BLOBs that use the default name.
		if (!ignoreColumnMapping && !isSimpleImported && !isSimpleCalculated && columns != null) {
			if (!columns.contains(column)) {
				IFix<?> fix = fixFactory.removeAttribute("Remove the invalid column attribute.", "db:column");
				createProblem(DbMappingProblem.MISMATCH, "The column %s of the attribute %s is not valid.", column, name)
				.propertyTabId(WebMLPropertyGroup.MAPPING.getId())
				.withFix(fix)
				.addTo(attribute);
			}
			String blobColumn = attribute.attributeValue(QName.get("blobColumn", Constants.MAPPING_NS), "");
			// A BLOB stored in the database also needs its blobColumn, which must be in the same
			// column set; an unset blobColumn is tested as "" and reported.
			if (DataType.BLOB == AttributeElements.getType(attribute) && "database".equals(attribute.attributeValue("storageType")) && !columns.contains(blobColumn)) {
				IFix<?> fix = fixFactory.removeAttribute("Remove the invalid column attribute '" + blobColumn + "'.", "db:blobColumn");
				createProblem(DbMappingProblem.MISMATCH, "The blob column %s of the attribute %s is not valid.", blobColumn, name)
				.propertyTabId(WebMLPropertyGroup.MAPPING.getId())
				.withFix(fix)
				.addTo(attribute);
			}
		}

		if (columnMetaData != null) {
			checkAttributeType(attribute, columnMetaData);
			checkCLOB(attribute, columnMetaData);
		}
	}

	private void checkAttributeType(Element attribute, Element columnMetaData) {
		String name = AttributeElements.getName(attribute);
		String sqlTypeId = columnMetaData.attributeValue("sqlTypeId", "");
		// Maps the column's JDBC type code from java.sql.Types to the compatible model types. The
		// first entry is treated as the preferred type by the fixes below.
		List<DataType> expectedTypes = explorer.dataMapping().getCompatibleDataTypes(
		    Integer.parseInt(sqlTypeId));
		String columnMetaDataType = columnMetaData.attributeValue("type", "");

		// skip check in the case of sqlType OTHER or UNDEFINED
		if (sqlTypeId.equals(Integer.toString(Types.OTHER))) return;
		if (columnMetaDataType.equals("UNDEFINED")) return;

		DataType attrType = AttributeElements.getType(attribute);
		boolean isContained = false;
		for (DataType dt : expectedTypes) {
			if (dt.equals(attrType)) {
				isContained = true;
				break;
			}
		}
		if (!isContained) {
			// An incompatible type gets a fix that switches the attribute to the first compatible
			// type, and no further checks run.
			IFix<?> fix = fixFactory.changeAttribute("Set attribute type to " + expectedTypes.get(0).getAttributeValue(), "type", expectedTypes.get(0).getAttributeValue());
			createProblem(DbMappingProblem.INCONSISTENCY, "The type %s of the attribute %s is not compatible with the database type %s",
					attrType, name, columnMetaDataType.toUpperCase())
					.withFix(fix)
					.addTo(attribute);
			return;
		} else if (!expectedTypes.get(0).equals(attrType)) {
			if (attrType.equals(DataType.BOOLEAN)
					&& attribute.attributeValue(
					    QName.get("trueValue", Constants.MAPPING_NS), "").equals("")
					&& attribute.attributeValue(
					    QName.get("falseValue", Constants.MAPPING_NS), "").equals("")
					&& attribute.attributeValue(
					    QName.get("hibernateType", Constants.MAPPING_NS), "").equals("")
					&& sqlTypeId.equals("12")) {
				createProblem(
				    DbMappingProblem.INCONSISTENCY,
				    "The boolean attribute %s requires custom true/false values",
				    name).addTo(attribute);
				return;
			}

			// this is mapped, do not check consistence
			if (attrType.equals(DataType.BLOB) || attrType.equals(DataType.PASSWORD)
			    || attrType.equals(DataType.URL) || attrType.equals(DataType.BOOLEAN))
				return;
			DataType expectedType = expectedTypes.get(0);
			String expectedTypeString = expectedType.getAttributeValue();
			// Date and time types are interchangeable: for example, a DATE attribute on a column
			// whose preferred type is TIMESTAMP is accepted.
			if (isDateTimeType(attrType) && isDateTimeType(expectedType)) {
				return;
			}
			if (attrType.equals(DataType.TEXT) && expectedType.equals(DataType.STRING)) {
				return;
			}

			// For numeric columns the expected type is refined: webMLType wins when present,
			// otherwise decimalDigits "0" means integer and anything else, even an absent value,
			// means float. NUMERIC(10,2) with decimalDigits "2" therefore expects float, so an
			// integer attribute is reported.
			if (isNumericType(expectedType)) {
				if (!Strings.isNullOrEmpty(columnMetaData.attributeValue("webMLType"))) {
					// With webMLType only the message and fix text change; expectedType stays the
					// first compatible type for the comparison below.
					expectedTypeString = columnMetaData.attributeValue("webMLType", "");
				} else {
					if (columnMetaData.attributeValue("decimalDigits", "").equals("0")) {
						expectedTypeString = "integer";
						expectedType = DataType.INTEGER;
					} else {
						expectedTypeString = "float";
						expectedType = DataType.FLOAT;
					}
				}

				// if expectedType equals attrType, no problem occurs
				if (expectedType.equals(attrType)) {
					return;
				}
			}

			IFix<?> fix = fixFactory.changeAttribute("Set attribute type to " + expectedTypeString, "type", expectedTypeString);
			createProblem(DbMappingProblem.INCONSISTENCY, "The expected type of the attribute %s is %s, but found %s for the database type %s",
					name, expectedTypeString, attrType.toString(), columnMetaDataType.toUpperCase())
					.withFix(fix)
					.addTo(attribute);
			return;
		}

		// The attribute already has the preferred type; only BIT and BOOLEAN columns continue to
		// the custom value check.
		if (!(sqlTypeId.equals(Integer.toString(Types.BIT)) || sqlTypeId
		    .equals(Integer.toString(Types.BOOLEAN))))
			return; // check only for boolean

		// A native boolean column needs no custom values, so setting either trueValue or
		// falseValue is reported.
		if (attrType.equals(DataType.BOOLEAN)
		    && (!attribute.attributeValue(QName.get("trueValue", Constants.MAPPING_NS),
		        "").equals("") || !attribute.attributeValue(
		        QName.get("falseValue", Constants.MAPPING_NS), "").equals(""))) {
			createProblem(
			    DbMappingProblem.INCONSISTENCY,
			    "The boolean attribute %s does not require custom true/false values",
			    name).addTo(attribute);
		}
	}

	private void checkCLOB(Element attribute, Element columnMetaData) {
		String name = AttributeElements.getName(attribute);
		// The db:clob flag must be "true" exactly when the column's JDBC type is CLOB; both
		// directions are reported, each with a fix toggling the flag.
		boolean clobChecked = attribute.attributeValue(QName.get("clob", Constants.MAPPING_NS), "").equals("true");
		boolean isClob = columnMetaData.attributeValue("sqlTypeId", "").equals(Integer.toString(Types.CLOB));
		if (isClob && !clobChecked) {
			IFix<?> fix = fixFactory.changeAttribute("Check CLOB property.", "db:clob", "true");
			createProblem(DbMappingProblem.INCONSISTENCY, "The attribute %s has the CLOB property unchecked even if mapped over a CLOB column.", name).
			propertyTabId(WebMLPropertyGroup.MAPPING.getId()).
			withFix(fix).
			addTo(attribute);
		}
		else if (!isClob && clobChecked) {
			IFix<?> fix = fixFactory.changeAttribute("Uncheck CLOB property.", "db:clob", "false");
			createProblem(DbMappingProblem.INCONSISTENCY, "The attribute %s has the CLOB property checked even if not mapped over a CLOB column.", name).
			propertyTabId(WebMLPropertyGroup.MAPPING.getId()).
			withFix(fix).
			addTo(attribute);
		}

		DataType attrType = AttributeElements.getType(attribute);
		// Fixed char length matters only for string-like types; other types skip the CHAR/VARCHAR
		// checks.
		if (attrType.equals(DataType.STRING) || attrType.equals(DataType.PASSWORD) || attrType.equals(DataType.URL) || attrType.equals(DataType.BLOB)) {
			boolean isChar = columnMetaData.attributeValue("sqlTypeId", "").equals(Integer.toString(Types.CHAR));
			// A CHAR column needs db:charLength, and the fix proposes the column's size from the
			// metadata.
			if (isChar && Strings.isNullOrEmpty(attribute.attributeValue(QName.get("charLength", Constants.MAPPING_NS), ""))) {
				String value = columnMetaData.attributeValue("size", "");
				IFix<?> fix = fixFactory.changeAttribute("Set the fixed char length.", "db:charLength", value);
				createProblem(DbMappingProblem.INCONSISTENCY, "The fixed char length for the char attribute %s is undefined.", name).
				propertyTabId(WebMLPropertyGroup.MAPPING.getId()).
				withFix(fix).
				addTo(attribute);
			}
			else {
				boolean isVarChar = columnMetaData.attributeValue("sqlTypeId", "").equals(Integer.toString(Types.VARCHAR));
				// A VARCHAR column must not have db:charLength. Other column types, and CHAR
				// columns that already have a length, are not reported.
				if (isVarChar && !Strings.isNullOrEmpty(attribute.attributeValue(QName.get("charLength", Constants.MAPPING_NS)))) {
					IFix<?> fix = fixFactory.removeAttribute("Remove the fixed char length.", "db:charLength");
					createProblem(DbMappingProblem.INCONSISTENCY, "The fixed char length for the char attribute %s must not be set.", name).
					withFix(fix).
					addTo(attribute);
				}
			}
		}
	}

	private static boolean isNumericType(DataType type) {
		// Negated conjunction: true exactly when the type is DECIMAL, FLOAT or INTEGER.
		return !(type != DataType.DECIMAL
				&& type != DataType.FLOAT
				&& type != DataType.INTEGER);
	}

	private static boolean isDateTimeType(DataType type) {
		// True exactly when the type is TIME, TIMESTAMP or DATE.
		return !(type != DataType.TIME
				&& type != DataType.TIMESTAMP
				&& type != DataType.DATE);
	}

	private void checkJoinColumns(Element attribute, String name, String type, DatabaseInfo dbInfo, Set<String> columns,
			Collection<String> keyAttributesIds) {
		// Join columns are selected through the "db:" prefixed path; having none is reported and
		// ends the check.
		List<Element> joinColumns = Elements.selectElements(attribute, "db:JoinColumn");
		if (joinColumns.isEmpty()) {
			createProblem(DbMappingProblem.MISSING, "The join columns of the attribute %s are missing.", name).propertyTabId(WebMLPropertyGroup.MAPPING.getId()).addTo(attribute);
			return;
		}
		// Starts with every key attribute id, and each referenced one is removed; any id left
		// means the join criteria are incomplete.
		Collection<String> nonJoinedAtts = Sets.newHashSet(keyAttributesIds);
		Multimap<String, Element> joinedFKAttributes = HashMultimap.create();
		for (Element jc : joinColumns) {
			String jcName = jc.attributeValue("name", "");
			// Same two independent checks as for a generalization, but these fixes are applied to
			// the attribute itself rather than wrapped with a selector.
			if (!columns.contains(jcName)) {
				IFix<?> fix = fixFactory.removeJoinColumn("Remove the invalid join column " + jcName, jcName, null, null);
				createProblem(DbMappingProblem.MISMATCH, "The join column '%s' of the %s attribute '%s' is not valid", jcName, type, name)
				.propertyTabId(WebMLPropertyGroup.MAPPING.getId())
				.withFix(fix)
				.addTo(attribute);
			}
			String jcAttr = jc.attributeValue("attribute", "");
			nonJoinedAtts.remove(jcAttr);
			if (!keyAttributesIds.contains(jcAttr)) {
				IFix<?> fix = fixFactory.removeJoinColumn("Remove the invalid join column '" + jcName + "'", null, jcAttr, null);
				createProblem(DbMappingProblem.MISMATCH, "The referenced join attribute '%s' of the %s attribute '%s' is not valid", jcAttr, type, name).propertyTabId(WebMLPropertyGroup.MAPPING.getId())
				.withFix(fix)
				.addTo(attribute);
			}
			else {
				joinedFKAttributes.put(jcAttr, jc);
			}
		}
		
		// Duplicates are reported as in checkGeneralization: every join column sharing a
		// referenced key gets a problem, and its fix removes the second such column.
		for (Entry<String, Collection<Element>> entry : joinedFKAttributes.asMap().entrySet()) {
			Collection<Element> set = entry.getValue();
			if (set.size() <= 1) {
				continue;
			}
			for (Element jc : set) {
				String jcName = jc.attributeValue("name", "");
				IFix<?> fix = fixFactory.removeElement("Remove the duplicated join column '" + jcName + "'");
				fix = fixFactory.distributed("db:JoinColumn[@attribute = '" + entry.getKey() + "'][2]", fix);
				createProblem(DbMappingProblem.INCONSISTENCY, "The join column '%s' of the %s attribute '%s' is duplicated", jcName, type, name)
				.propertyTabId(WebMLPropertyGroup.MAPPING.getId())
				.withFix(fix)
				.addTo(attribute);
			}
		}
		
		if (!nonJoinedAtts.isEmpty()) {
			createProblem(DbMappingProblem.INCONSISTENCY, "The join criteria of the %s %s are incomplete: : one or more key attributes are not referenced", type, name).propertyTabId(WebMLPropertyGroup.MAPPING.getId())
					.addTo(attribute);
		}
	}

	/**
	 * Checks that simple attributes specify their mapping column. In case of BLOB attributes stored in the
	 * database, if no name column and no default BLOB name are specified, a predefined BLOB name is used and
	 * <code>true</code> is returned, so that the column mapping is ignored.
	 */
	private boolean checkAttributeMapping2(Element attribute) {
		// check simple attribute
		if (helper.isSimpleImported(attribute)) {
			// Imported and calculated attributes need no column of their own, so nothing is
			// reported for them.
			return false;
		}
		if (helper.isSimpleCalculated(attribute)){
			return false;
		}
		String column = attribute.attributeValue(QName.get("column", Constants.MAPPING_NS));
		String name = AttributeElements.getName(attribute);
		// Anything other than a BLOB stored in the database must declare db:column; false keeps
		// the column-existence check active.
		if (!AttributeElements.getType(attribute).equals(DataType.BLOB) || !attribute.attributeValue("storageType", "").equals("database")) {
			if (Strings.isNullOrEmpty(column)) {
				createProblem(DbMappingProblem.MISSING, "The mapping column of the attribute %s is unspecified", name).
				propertyTabId(WebMLPropertyGroup.MAPPING.getId()).
				addTo(attribute);
			}
			return false;
		}
		else {
			// A database BLOB without both a name column and defBlobName falls back to a
			// predefined name. It gets a fragility warning and returns true, so the caller skips
			// column validation.
			if (Strings.isNullOrEmpty(column) && Strings.isNullOrEmpty(attribute.attributeValue("defBlobName"))) {
				createProblem(DbMappingProblem.FRAGILITY, "The mapping name column of the attribute %s is unspecified, a predefined BLOB name will be used (see Default BLOB Name property).", name).
				propertyTabId(WebMLPropertyGroup.MAPPING.getId()).
				addTo(attribute);
				return true;
			}
			// With a name column or a default name present, the BLOB content column is still
			// required; the method then returns false.
			if (Strings.isNullOrEmpty(attribute.attributeValue(QName.get("blobColumn", Constants.MAPPING_NS)))) {
				createProblem(DbMappingProblem.MISSING, "The mapping BLOB column of the attribute %s is unspecified", name).
				propertyTabId(WebMLPropertyGroup.MAPPING.getId()).
				addTo(attribute);
			}
		}
		return false;
	}

}
