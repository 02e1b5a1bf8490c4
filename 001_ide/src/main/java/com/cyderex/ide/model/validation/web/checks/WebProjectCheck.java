/*
 * Validates a WebProject element: its job store configuration on every run, and for BPM projects
 * whether a source database can be determined. Each problem is reported through createProblem and
 * tagged with the property tab where the setting is edited, SERVICES for the job store and GENERAL
 * for the source database.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Strings;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.ide.model.WebMLPropertyGroup;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.ide.model.validation.web.DbMappingProblem;
import com.cyderex.model.Constants;
import com.cyderex.model.ElementNames;
import com.cyderex.model.ProjectType;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.QName;

public class WebProjectCheck extends AbstractWebCheck {

	public WebProjectCheck() {
		super("WebProject");
	}

	@Override
	protected void doCheck(Element webProject) {
		checkJobStoreType(webProject);
		// projectType comes from the superclass; the source database check runs only for BPM
		// projects.
		if (ProjectType.BPM == projectType) {
			checkBPMSourceDB(webProject);
		}
	}

	/**
	 * The mapping-namespace database attribute names the source database. If it is unset, a domain
	 * model holding exactly one database supplies that database's id instead. With zero or several
	 * databases and no explicit attribute, a MISSING problem is reported.
	 */
	private void checkBPMSourceDB(Element webProject) {
		String dbId = webProject.attributeValue(QName.get("database", Constants.MAPPING_NS));
		if (Strings.isNullOrEmpty(dbId)) {
			List<Element> dbs = Elements.elements(webProject.element("DomainModel"), ElementNames.DB_DATABASE);
			if (dbs.size() == 1) {
				dbId = dbs.iterator().next().attributeValue("id");
			}
		}

		if (Strings.isNullOrEmpty(dbId)) {
			createProblem(DbMappingProblem.MISSING, "The source database is unspecified").propertyTabId(WebMLPropertyGroup.GENERAL.getId())
					.add();
		}
	}


	/**
	 * Only a "Database" job store is checked. The jobDatabase reference must be set and must
	 * resolve, and tables are checked only when the database's DBMetaData child has
	 * partialRefresh="true".
	 */
	private void checkJobStoreType(Element webProject) {
		String jobStoreType = webProject.attributeValue("jobStoreType", "");
		if (jobStoreType.equals("Database")) {
			String jobDbId = webProject.attributeValue(QName.get("jobDatabase", Constants.MAPPING_NS));
			if (Strings.isNullOrEmpty(jobDbId)) {
				createProblem(StructureProblem.REFERENCE_MISSING, "Database not specified for the job store.").propertyTabId(WebMLPropertyGroup.SERVICES.getId())
						.add();
			} else {
				Element jobDB = explorer.getByIdOptional(jobDbId).orNull();
				if (jobDB == null) {
					createProblem(StructureProblem.REFERENCE_MISSING, "Invalid database %s specified for the job store.",
							new Object[] { jobDbId }).propertyTabId(WebMLPropertyGroup.SERVICES.getId()).add();
				} else {
					Element metaData =                 Elements.selectSingleElement(jobDB, "temp:DBMetaData");
					if (metaData != null && metaData.attributeValue("partialRefresh", "").equals("true")) {
						// An empty prefix defaults to QRTZ_ and is upper-cased. Upper-casing table
						// names too makes the match case-insensitive, so with the default prefix
						// the expected table is QRTZ_JOB_DETAILS.
						String jobTablePrefix =       StringUtils.defaultIfEmpty(webProject.attributeValue(
								QName.get("jobTablePrefix", Constants.MAPPING_NS), ""), "QRTZ_").toUpperCase();
						List<Element> tables =             Elements.selectElements(metaData, "temp:Table");
						boolean jobStoreTable = false;
						// A single table named <prefix>JOB_DETAILS is enough to pass; no other job
						// store tables are looked for.
						for (Iterator iterator = tables.iterator(); iterator.hasNext();) {
							Element table = (Element) iterator.next();
							if (table.attributeValue("name").toUpperCase().equals(
									(new StringBuilder(String.valueOf(jobTablePrefix))).append("JOB_DETAILS").toString())) {
								jobStoreTable = true;
							}
						}

						if (!jobStoreTable) {
							createProblem(DbMappingProblem.MISMATCH, "Job store tables not found on the database.").propertyTabId(WebMLPropertyGroup.SERVICES.getId())
									.add();
						}
					}
				}
			}
		}
	}

}
