/*
 * In data service projects, validates the database reference on the DataServices element against
 * its service classes. With no dataServicesDatabase, a MISSING problem is raised only if service
 * classes exist. A fix to pick the database is offered only when the domain model declares exactly
 * one. With a reference set, a named schema is checked against the database's DBMetaData schemas,
 * and a reference with no service classes is reported as UNUSED.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.ide.model.validation.web.DbMappingProblem;
import com.cyderex.model.Constants;
import com.cyderex.model.ProjectType;
import com.cyderex.model.elements.DataServicesElements;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public class DataServiceDBCheck extends AbstractWebCheck {

	public DataServiceDBCheck() {
		super("DataServices");
	}

	@Override
	protected void doCheck(Element dataServices) {
		if (!ProjectType.DATASERVICE.equals(explorer.getProjectType())) {
			return;
		}
		int serviceClassesCount = Iterables.size(DataServicesElements
				.getServiceClasses(dataServices));
		String dbId = dataServices.attributeValue(QName.get(
				"dataServicesDatabase", Constants.MAPPING_NS));
		if (Strings.isNullOrEmpty(dbId)) {
			if (serviceClassesCount > 0) {
				List<Element> dbList = Elements.elements(
						DataServicesElements.getDomainModel(dataServices),
						QName.get("Database", Constants.MAPPING_NS));
				// Only a single Database gets an automatic fix; with zero or several, the problem
				// is raised without one.
				if (dbList.size() == 1) {
					IFix<?> fix = fixFactory.changeAttribute("Set "
							+ dbList.get(0).attributeValue("name") + " database",
							"db:dataServicesDatabase", dbList.get(0)
									.attributeValue("id"));
					createProblem(DbMappingProblem.MISSING,
							"The Data Services database is not specified")
							.withFix(fix).add();
				} else {
					createProblem(DbMappingProblem.MISSING,
							"The Data Services database is not specified")
							.add();
				}
			}
			// The schema and unused checks need a database reference, so they are skipped when
			// there is none.
			return;
		}

		String schema = dataServices.attributeValue(QName.get(
				"dataServicesSchema", Constants.MAPPING_NS));
		if (!Strings.isNullOrEmpty(schema)) {
			Optional<Element> dbOpt = explorer.getByIdOptional(dbId);
			// The schema check is skipped if the database id does not resolve, if it has no
			// DBMetaData child, or if partialRefresh is "true".
			Element dbMetaData = dbOpt.isPresent() ? dbOpt.get().element(
					QName.get("DBMetaData", Constants.TEMP_NS)) : null;
			if (dbMetaData != null
					&& !"true".equals(dbMetaData
							.attributeValue("partialRefresh"))) {
				boolean found = false;
				// Schemas are matched by exact name. The fix removes only the schema attribute and
				// leaves the database reference.
				for (Element e : Elements.elements(dbMetaData,
						QName.get("Schema", Constants.TEMP_NS))) {
					if (schema.equals(e.attributeValue("name"))) {
						found = true;
						break;
					}
				}
				if (!found) {
					IFix<?> fix = fixFactory.removeAttribute(
							"Remove data services schema",
							"db:dataServicesSchema");
					createProblem(DbMappingProblem.INCONSISTENCY,
							"Invalid data services schema").withFix(fix).add();
				}
			}
		}

		// This check is reached even after a schema problem, so both problems can appear together.
		if (serviceClassesCount == 0) {
			IFix<?> fix = fixFactory.removeAttribute(
					"Remove database reference", "db:dataServicesDatabase");
			createProblem(DbMappingProblem.UNUSED,
					"Unnecessary Database reference").withFix(fix).add();
		}
	}

}
