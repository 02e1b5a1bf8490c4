/*
 * Validates the database mapping of one association element of a dom4j domain model and reports
 * each finding through createProblem, often with a fix built by fixFactory; explorer, fixFactory
 * and projectType are inherited from AbstractWebCheck. doCheck is the entry point. It resolves the
 * association's mapping database and then either only requires a table name or runs the chain
 * checkTable, checkJoinColumns, checkRoles, checkRoleJoinColums and checkSourceKeyColumns.
 * Afterwards it compares the association's qualified table with the tables of its two classes to
 * check cardinality, duplicate join columns and derivation. getQTable produces the "schema.table"
 * strings that every table comparison relies on.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.WebMLPropertyGroup;
import com.cyderex.ide.model.validation.DomainProblem;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.ide.model.validation.web.DbMappingProblem;
import com.cyderex.model.Constants;
import com.cyderex.model.ProjectType;
import com.cyderex.model.domain.Cardinality;
import com.cyderex.model.domain.Duration;
import com.cyderex.model.elements.AssociationElements;
import com.cyderex.model.elements.AttributeElements;
import com.cyderex.model.elements.DomainClassElements;
import com.cyderex.model.elements.RoleElements;
import com.cyderex.model.query.webold.domain.DatabaseInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.QName;

public class AssociationMappingCheck extends AbstractWebCheck {

    public AssociationMappingCheck() {
        super("Association");
    }

	@Override
	public void doCheck(Element association) {
        // BPM system-model associations are skipped entirely, and so are associations touching a
        // volatile class, because volatile classes have no table to map.
        if (ProjectType.BPM == projectType && DomainModelHelper.isSystemModelPart(association)) {
            return;
        }
        String name = AssociationElements.getName(association);
		Element sourceClass = AssociationElements.getSource(association);
		Element targetClass = AssociationElements.getTarget(association);
		if (DomainClassElements.getDuration(sourceClass) == Duration.VOLATILE ||
			DomainClassElements.getDuration(targetClass) == Duration.VOLATILE) {
			return;
		}
        // The database reference lives in the mapping namespace; without it nothing else can be
        // resolved, so the check stops after reporting it.
        String dbId = association.attributeValue(QName.get("database", Constants.MAPPING_NS));
        if (Strings.isNullOrEmpty(dbId)) {
            createProblem(DbMappingProblem.MISSING, "The mapping database of the association %s is unspecified", name).propertyTabId(WebMLPropertyGroup.MAPPING.getId()).add();
            return;
        }

        Element db;
        DatabaseInfo dbInfo = null;
        Element metadata = null;
        // If the id does not resolve, metadata stays null and the check ends silently at the next
        // null test. From there on, reaching the table checks guarantees dbInfo is non-null.
        Optional<Element> dbOpt = explorer.getByIdOptional(dbId);
        if (dbOpt.isPresent()) {
            db = dbOpt.get();
            // Without the DBMetaData child element the database has never been read, so there is
            // nothing to compare against and the association is not checked further.
            metadata = db.element(QName.get("DBMetaData", Constants.TEMP_NS));
            if (metadata == null) {
                return;
            }
            dbInfo = explorer.dataMapping().getDatabaseInfo(db).orNull();
            if (dbInfo == null) {
                // The offered fix removes db:database from the association, leaving it unmapped
                // and reported as MISSING on the next run.
                IFix<?> fix = fixFactory.removeAttribute("Remove the invalid database attribute", "db:database");
                createProblem(StructureProblem.INVALID, "The mapping database %s of the association %s is not valid", dbId, name).propertyTabId(WebMLPropertyGroup.MAPPING.getId()).withFix(fix).add();
                return;
            }
        }
        if (metadata == null) {
            return;
		}
        // With partial refresh only the presence of a table name is checked. Schema, column and
        // cardinality checks are skipped because the metadata may be incomplete.
        if (metadata.attributeValue("partialRefresh") != null && metadata.attributeValue("partialRefresh").equals("true")) {
            checkNotConnectedRelMapping(association, name);
            return;
        }
		db = explorer.getById(dbId);
		// When the database element has no non-empty DBMetaData attribute, the schema, table and
		// join columns are validated against dbInfo. Otherwise only a table name is required. An
		// unknown explicit schema is reported instead of checking the table, because the table
		// could not be found anyway.
		if (Strings.isNullOrEmpty(db.attributeValue(QName.get("DBMetaData", Constants.TEMP_NS), ""))) {
			String schema = association.attributeValue(QName.get("schema", Constants.MAPPING_NS), "");
			if (!Strings.isNullOrEmpty(schema) && !dbInfo.getSchemaNames().contains(schema)) {
				createProblem(DbMappingProblem.MISMATCH, "The schema %s of the association %s is not valid", schema, name).propertyTabId(WebMLPropertyGroup.MAPPING.getId()).add();
			} else {
				checkTable(association, name, dbId, dbInfo);
			}
		} else {
            checkNotConnectedRelMapping(association, name);
		}
		
		// getQTable returns a value ending in "." when the table attribute is empty. Stopping here
		// keeps the bridge-table and cardinality checks from comparing an unset table.
		String assocTable = getQTable(association);
		if (assocTable.endsWith(".")) {
			return;
		}
		Element sourceRole = AssociationElements.getDirectRole(association);
		Element targetRole = AssociationElements.getInverseRole(association);
        String sourceTable = getQTable(sourceClass);
        String targetTable = getQTable(targetClass);
        // Only non-derived associations with at least one single-valued end are checked here. If
        // both ends are single-valued it is 1:1, otherwise 1:N.
        if ((!RoleElements.getMaxCardinality(sourceRole).equals(Cardinality.MANY) || !RoleElements.getMaxCardinality(targetRole).equals(Cardinality.MANY))
                && !AssociationElements.isDerived(association)) {
			
			String  cards = null;
			if (!RoleElements.getMaxCardinality(sourceRole).equals(Cardinality.MANY) && !RoleElements.getMaxCardinality(targetRole).equals(Cardinality.MANY)) {
				cards = "1:1";
			} else {
				cards = "1:N";
			}
			if (cards.equals("1:N")) {
				// The entity table is the table of the class whose role is single-valued. For
				// example, a direct role with max 1 and an inverse role with MANY gives
				// sourceTable, and the association must be stored there rather than in a separate
				// bridge table.
				String entTable = !RoleElements.getMaxCardinality(sourceRole).equals(Cardinality.MANY) ? sourceTable : targetTable;
				if (!assocTable.equals(entTable)) {
                    createProblem(DbMappingProblem.INCONSISTENCY, "The 1:N association %s cannot be mapped over a bridge table", name).propertyTabId(WebMLPropertyGroup.MAPPING.getId()).add();
				}
			} else if (!assocTable.equals(sourceTable) && !assocTable.equals(targetTable)) {
                createProblem(DbMappingProblem.INCONSISTENCY, "The 1:1 association %s cannot be mapped over a bridge table", name).propertyTabId(WebMLPropertyGroup.MAPPING.getId()).add();
			}
		}
		// A many-to-many association stored in one of the class tables is inconsistent. The role
		// on the side whose table holds it is flagged so its max cardinality can be set to one.
		if (RoleElements.getMaxCardinality(sourceRole).equals(Cardinality.MANY) && RoleElements.getMaxCardinality(targetRole).equals(Cardinality.MANY)) {
			// many : many
			Element role = null;
            // Both classes share the association table, so the role is chosen by columns instead.
            // Both join-column lists are reduced by the source class key columns, and the first
            // role left with no other columns is flagged. Example: source key column "ID" and
            // source join columns ["ID"] leave an empty list, so sourceRole is picked.
            if (sourceTable.equals(assocTable) && targetTable.equals(assocTable)) {
                List<String> sourceKeyColumns = Lists.newArrayList();
                List<String> sourceColumns = Lists.newArrayList();
                List<String> targetColumns = Lists.newArrayList();
                List<Element> sourceKeyAttributes = explorer.domainModel().getKeyAttributes(sourceClass);
                List<Element> sourceJoinColumns = Elements.selectElements(sourceRole, "db:JoinColumn");
                List<Element> targetJoinColumns = Elements.selectElements(targetRole, "db:JoinColumn");

                for (Element sourceKeyAttribute : sourceKeyAttributes) {
                    sourceKeyColumns.add(sourceKeyAttribute.attributeValue(QName.get("column", Constants.MAPPING_NS)));
                }
                for (Element sourceJoinColumn : sourceJoinColumns) {
                    sourceColumns.add(sourceJoinColumn.attributeValue("name"));
                }
                for (Element targetJoinColumn : targetJoinColumns) {
                    targetColumns.add(targetJoinColumn.attributeValue("name"));
                }
                sourceColumns.removeAll(sourceKeyColumns);
                targetColumns.removeAll(sourceKeyColumns);
                if (sourceColumns.isEmpty()) {
                    role = sourceRole;
                } else if (targetColumns.isEmpty()) {
                    role = targetRole;
                }
			} else if (sourceTable.equals(assocTable)) {
				role = sourceRole;
			} else if (targetTable.equals(assocTable)) {
				role = targetRole;
			}
			if (role != null) {
				String roleId = role.attributeValue("id", "");
				IFix<?> fix = fixFactory.changeAttribute("Set maximun cardinality to one","maxCard","1");
				// The changeAttribute fix is wrapped so it is applied to the element selected by
				// id('roleId'), the role itself, rather than to the association being checked.
				fix = fixFactory.distributed("id('"+roleId+"')", fix);
                createProblem(DbMappingProblem.INCONSISTENCY, "The association role %s must have maximum cardinality equals to one", roleId).propertyTabId(WebMLPropertyGroup.MAPPING.getId()).withFix(fix).add();
			}
		}
        // Join-column names are collected again for both roles, since the many-to-many branch
        // above only built its own lists when the classes share a table.
        List<String> sourceColumns = Lists.newArrayList();
        List<String> targetColumns = Lists.newArrayList();
        List<Element> sourceJoinColumns = Elements.selectElements(sourceRole, "db:JoinColumn");
        List<Element> targetJoinColumns = Elements.selectElements(targetRole, "db:JoinColumn");
        for (Element sourceJoinColumn : sourceJoinColumns) {
            sourceColumns.add(sourceJoinColumn.attributeValue("name"));
        }
        for (Element targetJoinColumn : targetJoinColumns) {
            targetColumns.add(targetJoinColumn.attributeValue("name"));
        }
        boolean isSourceTargetSameIsa = false;
        boolean oneToOne = false;
        boolean checkMultipleRoleMapping = false;
        // Source and target count as the same hierarchy when either one appears among the other's
        // super classes. Such a pair is never treated as oneToOne below, so the shared-column
        // check stays on for it.
        if (explorer.domainModel().getSuperDomainClassHierarchy(sourceClass).contains(targetClass)
                || explorer.domainModel().getSuperDomainClassHierarchy(targetClass).contains(sourceClass)) {
            isSourceTargetSameIsa = true;
        }
        if (!RoleElements.getMaxCardinality(sourceRole).equals(Cardinality.MANY)
                && !RoleElements.getMaxCardinality(targetRole).equals(Cardinality.MANY) 
                && !isSourceTargetSameIsa) {
            oneToOne = true;
        }
        // List equality depends on order, so ["A","B"] against ["B","A"] does not turn on the
        // shared-column check.
        if (sourceColumns.equals(targetColumns) && !oneToOne) {
            checkMultipleRoleMapping = true;
        }
        // count is declared outside both loops and reset after each column, because it is reused
        // by the target loop.
        int count = 0;
        // to check if a column name is used more than one time seperately
        for (String col : sourceColumns) {
            for (String sCol : sourceColumns) {
                // The inner loop also counts col itself, so a count above 1 means a real repeat.
                // Example: ["A","A","B"] gives 2 for each "A", so the problem is reported once per
                // occurrence.
                if (sCol.equals(col)) {
                    count++;
                }
            }
            if (count > 1) {
                createProblem(DbMappingProblem.INCONSISTENCY, "The mapping column %s is used for more join columns of the association role %s", col, sourceRole.attributeValue("name"))
                .propertyTabId(WebMLPropertyGroup.MAPPING.getId()).add();
            } else if (checkMultipleRoleMapping && targetColumns.contains(col)) {
                createProblem(DbMappingProblem.INCONSISTENCY, "The mapping column %s of the association role %s also maps the association role: %s", col,
                        sourceRole.attributeValue("name"), targetRole.attributeValue("name"))
                .propertyTabId(WebMLPropertyGroup.MAPPING.getId()).add();
            }
            count = 0;
        }
        // The target role gets only the repeat check; columns shared with the source role were
        // already reported from the source side.
        for (String col : targetColumns) {
            for (String tCol : targetColumns) {
                if (tCol.equals(col)) {
                    count++;
                }
            }
            if (count > 1) {
                createProblem(DbMappingProblem.INCONSISTENCY, "The mapping column %s is used for more join columns of the association role %s", col, targetRole.attributeValue("name"))
                .propertyTabId(WebMLPropertyGroup.MAPPING.getId()).add();
            }
            count = 0;
        }

		// a 1:1 association mapped over the table of a derived class must be derived
		if (!RoleElements.getMaxCardinality(sourceRole).equals(Cardinality.MANY) && !RoleElements.getMaxCardinality(targetRole).equals(Cardinality.MANY) 
				&& !AssociationElements.isDerived(association)) {
			// The class whose table holds the association is the source class when the tables
			// match, otherwise the target class is assumed. If that class is derived, the
			// association must be derived too.
			Element parentClass;
			if (assocTable.equals(sourceTable)) {
				parentClass = sourceClass;
			} else {
				parentClass = targetClass;
			}
			if (DomainClassElements.isDerived(parentClass)) {
                createProblem(DomainProblem.DERIVATION_INCONSISTENCY, "The association %s over the derived class %s must be derived", name, parentClass.attributeValue("name")).add();
			}
		} 
	}

	/**
	 * The name is checked to be non-empty first. The qualified name from getQTable must then be
	 * among dbInfo's table names before join columns are examined; the message shows only the bare
	 * table attribute.
	 */
	private void checkTable(Element association, String name, String dbId, DatabaseInfo dbInfo) {
        String table = association.attributeValue(QName.get("table", Constants.MAPPING_NS), "");
        if (Strings.isNullOrEmpty(table)) {
            createProblem(DbMappingProblem.MISSING, "The mapping table of the association %s is unspecified", name).propertyTabId(WebMLPropertyGroup.MAPPING.getId()).add();
        } else if (!dbInfo.getTableNames().contains(getQTable(association))) {
            IFix<?> fix = fixFactory.removeAttribute("Remove the invalid table attribute", "db:table");
            createProblem(DbMappingProblem.MISMATCH, "The mapping table %s of the association %s is not valid", table, name).propertyTabId(WebMLPropertyGroup.MAPPING.getId()).withFix(fix).add();
        } else {
            checkJoinColumns(association, name, table, dbId, dbInfo);
        }
	}

	private void checkJoinColumns(Element association, String name, String table, String dbId, DatabaseInfo dbInfo) {
        List<Element> joinColumns = Elements.selectElements(association, "*/db:JoinColumn");
        if (joinColumns.size() == 0) {
            createProblem(DbMappingProblem.MISSING, "The join columns of the association %s are missing", name).propertyTabId(WebMLPropertyGroup.MAPPING.getId()).add();
        } else {
            checkRoles(association, name, dbInfo);
        }
        String qName = getQTable(association);
        boolean isDerived = false;
        String directRoleDQ = AssociationElements.getDirectRole(association).attributeValue("derivationQuery", "");
        String inverseRoleDQ = AssociationElements.getInverseRole(association).attributeValue("derivationQuery", "");
        // A derivation query on either role makes the association derived, and derived
        // associations skip the view-flag consistency check altogether.
        if (!Strings.isNullOrEmpty(directRoleDQ) || !Strings.isNullOrEmpty(inverseRoleDQ)) {
            isDerived = true;
        }
        boolean isView = "true".equals(association.attributeValue(QName.get("isView", Constants.MAPPING_NS)));
        boolean isViewName = dbInfo.getViewNames().contains(qName);
        // The db:isView flag must agree with whether dbInfo lists the qualified name as a view.
        // Each fix sets the flag to the value the metadata implies.
        if (!isDerived && !isView && isViewName) {
            IFix<?> fix = fixFactory.changeAttribute("Check the 'Database View' flag", "db:isView", "true");
            createProblem(DbMappingProblem.INCONSISTENCY, "The association %s is mapped over a view and the 'Database View' flag is not checked", name)
                    .propertyTabId(WebMLPropertyGroup.MAPPING.getId()).withFix(fix).add();
        } else if (!isDerived && isView && !isViewName) {
            IFix<?> fix = fixFactory.changeAttribute("Uncheck the 'Database View' flag", "db:isView", "false");
            createProblem(DbMappingProblem.INCONSISTENCY, "The association %s is mapped over a table, but the 'Database View' flag is checked", name)
                    .propertyTabId(WebMLPropertyGroup.MAPPING.getId()).withFix(fix).add();
        }
	}

	/**
	 * The schema comes from the element's own db:schema, falling back to the plain "schema"
	 * attribute of the database it references. Example: no own schema, database schema "APP",
	 * table "ORDERS" gives "APP.ORDERS"; no table gives "APP."; no schema anywhere gives
	 * ".ORDERS".
	 */
	private String getQTable(Element element) {
		String schema = element.attributeValue(QName.get("schema", Constants.MAPPING_NS), "");
        if (Strings.isNullOrEmpty(schema)) {
        	Optional<Element> db = explorer.getByIdOptional(element.attributeValue(QName.get("database", Constants.MAPPING_NS)));
            if (db.isPresent()) {
				schema = db.get().attributeValue("schema", "");
			}
		}
        return schema+ "." + element.attributeValue(QName.get("table", Constants.MAPPING_NS), "");
	}

	/**
	 * Per-column validation runs first; the remaining checks work on key attributes and
	 * join-column lists of both roles.
	 */
	private void checkRoles(Element association, String name, DatabaseInfo dbInfo) {
        checkRoleJoinColums(association, name, dbInfo);
		Element sourceClass = AssociationElements.getSource(association);
		Element targetClass = AssociationElements.getTarget(association);
        Element associationRole1 = AssociationElements.getDirectRole(association);
        Element associationRole2 = AssociationElements.getInverseRole(association);
        List<Element> sourceKeyAttributes = explorer.domainModel().getKeyAttributes(sourceClass);
        List<Element> targetKeyAttributes = explorer.domainModel().getKeyAttributes(targetClass);
        // The column-coverage check applies only to 1:1 associations whose two roles are both
        // non-derived.
        if (			
        		!RoleElements.isDerived(associationRole1)
        		&& !RoleElements.isDerived(associationRole2)
        		&& RoleElements.getMaxCardinality(associationRole1) != Cardinality.MANY
        		&& RoleElements.getMaxCardinality(associationRole2) != Cardinality.MANY								
			) {
			Optional<Element> sourceGen = DomainClassElements.getOutgoingGeneralization(sourceClass);
			Optional<Element> targetGen = DomainClassElements.getOutgoingGeneralization(targetClass);
			List<String> sourceCols = Lists.newArrayList();
			List<String> targetCols = Lists.newArrayList();
			// A class with an outgoing generalization is identified by its own db:JoinColumn
			// names, otherwise by the mapped columns of its key attributes. Role1 is matched
			// against the source class and Role2 against the target class.
			if (sourceGen.isPresent()) {
                List<Element> sourceJoinColumns = Elements.selectElements(sourceClass, "db:JoinColumn");
                for (var item : sourceJoinColumns) {
                    sourceCols.add(item.attributeValue("name"));
				}
			} else {
                for (var attr : sourceKeyAttributes) {
                    sourceCols.add(attr.attributeValue(QName.get("column", Constants.MAPPING_NS)));
				}
			}
			if (targetGen.isPresent()) {
                List<Element> targetJoinColumns = Elements.selectElements(targetClass, "db:JoinColumn");
                for (var item : targetJoinColumns) {
                    targetCols.add(item.attributeValue("name"));
				}
			} else {
                for (var attr : targetKeyAttributes) {
                    targetCols.add(attr.attributeValue(QName.get("column", Constants.MAPPING_NS)));
				}
			}
            List<Element> assocRole1JC = Elements.selectElements(associationRole1, "db:JoinColumn");
            List<Element> assocRole2JC = Elements.selectElements(associationRole2, "db:JoinColumn");
			List<String> assRole1JCName = Lists.newArrayList();
			List<String> assRole2JCName = Lists.newArrayList();
			for (Element arJC1:assocRole1JC) {
                assRole1JCName.add(arJC1.attributeValue("name"));
			}
			for (Element arJC2:assocRole2JC) {
                assRole2JCName.add(arJC2.attributeValue("name"));
			}
			sourceCols.removeAll(assRole1JCName);
			targetCols.removeAll(assRole2JCName);
			// The problem is raised only when both sides still have uncovered columns. If either
			// role's join columns cover all of its class's columns, the association passes.
			if (!sourceCols.isEmpty() && !targetCols.isEmpty()) {
                createProblem(DbMappingProblem.INCONSISTENCY, "The join criteria of the association %s must include the source key attributes' columns", name).propertyTabId(WebMLPropertyGroup.MAPPING.getId()).add();
			}
		}

		// all key attributes of sourceClass and targetClass are used by the join criteria
		List<String> sourceKeyAttributesIds = Lists.newArrayList();
		List<String> targetKeyAttributesIds = Lists.newArrayList();
		for (Element sourceAttr:sourceKeyAttributes) {
            sourceKeyAttributesIds.add(sourceAttr.attributeValue("id"));
		}
		for (Element targetAttr:targetKeyAttributes) {
            targetKeyAttributesIds.add(targetAttr.attributeValue("id"));
		}
        List<Element> assocRole1JCs = Elements.selectElements(associationRole1, "db:JoinColumn");
        List<Element> assocRole2JCs = Elements.selectElements(associationRole2, "db:JoinColumn");
		List<String> assocRole1JCsAttributes = Lists.newArrayList();
		List<String> assocRole2JCsAttributes = Lists.newArrayList();
		for (Element assocRole1JC : assocRole1JCs) {
            assocRole1JCsAttributes.add(assocRole1JC.attributeValue("attribute"));
		}
		for (Element assocRole2JC : assocRole2JCs) {
            assocRole2JCsAttributes.add(assocRole2JC.attributeValue("attribute"));
		}
		// Every key attribute id of the source class must be referenced by the "attribute" of some
		// Role1 join column, and likewise the target class with Role2. Any leftover id on either
		// side makes the criteria incomplete.
		sourceKeyAttributesIds.removeAll(assocRole1JCsAttributes);
		targetKeyAttributesIds.removeAll(assocRole2JCsAttributes);
		if (!sourceKeyAttributesIds.isEmpty() || !targetKeyAttributesIds.isEmpty()) {
            createProblem(DbMappingProblem.INCONSISTENCY, "The join criteria of the association %s is incomplete: one or more key attributes are not referenced", name)
                    .propertyTabId(WebMLPropertyGroup.MAPPING.getId()).add();
		}
	}

    private void checkRoleJoinColums(Element association, String name, DatabaseInfo dbInfo) {
        // Roles are found by element name, and a name ending in "Role1" is treated as the source
        // side throughout this method.
        List<Element> roles = Elements.selectElements(association, "AssociationRole1|AssociationRole2");
        Element sourceClass = AssociationElements.getSource(association);
        Element targetClass = AssociationElements.getTarget(association);
        List<String> sourceKeyAttributesIds = Lists.newArrayList();
        for (Element ska : explorer.domainModel().getKeyAttributes(sourceClass)) {
            sourceKeyAttributesIds.add(AttributeElements.getId(ska));
        }
        List<String> targetKeyAttributesIds = Lists.newArrayList();
        for (Element tka : explorer.domainModel().getKeyAttributes(targetClass)) {
            targetKeyAttributesIds.add(AttributeElements.getId(tka));
        }
        // tables attributes:
        String schema = association.attributeValue(QName.get("schema", Constants.MAPPING_NS));
        // The schema falls back to the referenced database's schema, giving the same qualified
        // name that checkTable already found among dbInfo's table names before calling down here.
        String currentSchema = !Strings.isNullOrEmpty(schema) ? schema : explorer.getById(association.attributeValue(QName.get("database", Constants.MAPPING_NS))).attributeValue("schema");
        String table = association.attributeValue(QName.get("table", Constants.MAPPING_NS));

        if (Strings.isNullOrEmpty(table)) {
            return;
        }

        Set<String> columns = dbInfo.getTable(Strings2.defaultIfEmpty(currentSchema, "") + "." + table).getColumnNames();

        for (Element role : roles) {            
            String type = role.getName().endsWith("Role1") ? "source": "target";
            List<Element> joinColumns = Elements.selectElements(role, "db:JoinColumn");
            List<String> keyAttributesIds = role.getName().endsWith("Role1") ? sourceKeyAttributesIds : targetKeyAttributesIds;
            HashSet<String> joinedFKAttributes = Sets.newHashSet();
            // Each join column is checked three ways: its name must be a column of the mapped
            // table, its attribute must be a key attribute of the role's class, and no key
            // attribute may be joined twice.
            for (Element jc : joinColumns) {
                String jcName = jc.attributeValue("name", "");              
                if (!columns.contains(jcName)) {
                    var fix = fixFactory.removeJoinColumn("Remove the invalid join column '" + jcName + "'", jcName, null, RoleElements.getId(role));
                    createProblem(DbMappingProblem.MISMATCH, "The join column '%s' of the %s association role '%s' is not valid", jcName, type, RoleElements.getName(role))
                            .propertyTabId(WebMLPropertyGroup.MAPPING.getId()).withFix(fix).add();
                }
                String jcAttr = jc.attributeValue("attribute", "");

                // the referenced attribute must be a key attribute of the role's class
                if (!keyAttributesIds.contains(jcAttr)) {
                    var fix = fixFactory.removeJoinColumn("Remove the invalid join column '" + jcName + "'", null, jcAttr, RoleElements.getId(role));
                    createProblem(DbMappingProblem.MISMATCH, "The referenced join attribute '%s' of the %s association role '%s' is not valid", jcAttr, type, RoleElements.getName(role))
                            .propertyTabId(WebMLPropertyGroup.MAPPING.getId()).withFix(fix).add();
                    // An attribute that is not a key is not recorded in joinedFKAttributes, so a
                    // repeated invalid attribute is reported as invalid again, never as
                    // duplicated.
                    continue;
                } else if(joinedFKAttributes.contains(jcAttr)){
                    IFix<?> fix = fixFactory.removeElement("Remove the duplicated join column '" + jcName + "'");
                    // The removal is applied to the second JoinColumn referencing the attribute.
                    // Example: three columns for attribute "a1" report the second and third
                    // occurrence, and each fix targets position [2].
                    fix = fixFactory.distributed("*/db:JoinColumn[@attribute = '"+ jcAttr +"'][2]", fix);
                    createProblem(DbMappingProblem.INCONSISTENCY, "The join column '%s' of the %s association role '%s' is duplicated",jcName, type, RoleElements.getName(role))
                    .propertyTabId(WebMLPropertyGroup.MAPPING.getId()).withFix(fix).add();
                }
                joinedFKAttributes.add(jcAttr);
            }
            
            // role cardinality check
            boolean isManyRole = RoleElements.getMaxCardinality(role) == Cardinality.MANY;
            boolean isManyInverseRole = RoleElements
                    .getMaxCardinality(explorer.domainModel().getOppositeRole(role)) == Cardinality.MANY;            
            
            // Only a non-derived single-valued role whose opposite role is MANY has its join
            // columns checked against the key columns of its own class.
            for (Element jc : joinColumns) {
                if (!RoleElements.isDerived(role) && !isManyRole && isManyInverseRole) {
                    checkSourceKeyColumns(role, association, jc);
                }
            }
        }
    }

    /**
     * The class on the role's side is the source for Role1 and the target otherwise. A super
     * class, if present, supplies the expected names from its db:JoinColumn elements; otherwise
     * the key attribute columns do.
     */
    private void checkSourceKeyColumns(Element role, Element rel, Element jc) {
        boolean isDirectRole = role.getName().endsWith("Role1"); 
        Element sourceClass = isDirectRole ? AssociationElements.getSource(rel) : AssociationElements.getTarget(rel);
        Element sourceGen = null;
        List<String> sourceColumns = Lists.newArrayList();
        if (sourceClass != null) {
            sourceGen = explorer.domainModel().getSuperDomainClass(sourceClass).orNull();
        }
        if (sourceGen != null) {
            List<Element> sourceGenJoinCol = Elements.selectElements(sourceGen, "db:JoinColumn");
            for (Element e : sourceGenJoinCol) {
                sourceColumns.add(e.attributeValue("name", ""));
            }
        } else {
            for (Element ka : DomainClassElements.getKeyAttributes(sourceClass)) {
                sourceColumns.add(ka.attributeValue(QName.get("column", Constants.MAPPING_NS), ""));
            }
        }
        String jcName = jc.attributeValue("name");
        // An empty join-column name or an empty expected list skips the test, so classes without
        // key columns never raise this problem.
        if (!Strings.isNullOrEmpty(jcName) && !sourceColumns.isEmpty()) {            
            if (!sourceColumns.contains(jcName)) {
                var fix = fixFactory.removeJoinColumn("Remove the invalid join column"+jcName, jcName, null, RoleElements.getId(role));
                createProblem(DbMappingProblem.INCONSISTENCY, "The join column %s of the association role %s is not a key attribute column", jcName, RoleElements.getName(role))
                            .propertyTabId(WebMLPropertyGroup.MAPPING.getId()).withFix(fix).add();
            }
        }
    }
	
	/**
	 * Used when the metadata cannot be trusted for column checks; the only requirement left is
	 * that a mapping table is named.
	 */
	private void checkNotConnectedRelMapping(Element association, String name) {
		String table = association.attributeValue(QName.get("table", Constants.MAPPING_NS));
        if (Strings.isNullOrEmpty(table)) {
            createProblem(DbMappingProblem.MISSING, "The mapping table of the association %s is unspecified.", name).propertyTabId(WebMLPropertyGroup.MAPPING.getId()).add();
        }
	}
	
}
