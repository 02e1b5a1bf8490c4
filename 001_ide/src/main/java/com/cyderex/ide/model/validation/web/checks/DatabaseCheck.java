/*
 * Validates each database element of the model. It reports a missing type or URL, then requires
 * the DBMetaData child in the temporary namespace to exist and be fully refreshed, and offers a
 * refresh fix when it is not. Only with complete metadata does it compare the default schema
 * against the schema names that the explorer's data mapping returns for the database.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.WebMLPropertyGroup;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.ide.model.validation.web.DbMappingProblem;
import com.cyderex.model.Constants;
import com.cyderex.model.ElementNames;
import com.cyderex.model.elements.DomainModelElements;
import com.cyderex.model.query.webold.domain.DatabaseInfo;

import java.util.Set;

import org.dom4j.Element;
import org.dom4j.QName;

public class DatabaseCheck extends AbstractWebCheck {

  public DatabaseCheck() {
    super(ElementNames.DB_DATABASE);
  }

  @Override
  protected void doCheck(Element db) {
    String name = DomainModelElements.getName(db);
    // The two attribute checks are independent, so a database lacking both type and URL gets two
    // MISSING problems before the metadata checks run.
    if (Strings.isNullOrEmpty(db.attributeValue("type"))) {
      createProblem(
              StructureProblem.MISSING,
              "The type of the database %s is unspecified",
              name)
          .add();
    }
    if (Strings.isNullOrEmpty(db.attributeValue("url"))) {
      createProblem(
              StructureProblem.MISSING,
              "The URL of the database %s is unspecified",
              name)
          .add();
    }
    Element metadata = db.element(QName.get("DBMetaData", Constants.TEMP_NS));
    // Without metadata there are no schema names to compare against, so the method stops here and
    // skips the schema check.
    if (metadata == null) {
      IFix<?> fix = fixFactory.refreshDatabase();
      createProblem(
              DbMappingProblem.METADATA_INCOMPLETE, "The database %s is not connected: unable to perform a deep analysis.", name)
          .withFix(fix)
          .add();
      return;
    }
    // valueOf yields an empty string when the attribute is absent, so only an explicit "true"
    // counts as a partial refresh.
    if (metadata.valueOf("@partialRefresh").equals("true")) {
      IFix<?> fix = fixFactory.refreshDatabase();
      createProblem(
              DbMappingProblem.METADATA_INCOMPLETE,
              "The database %s is not fully refreshed: unable to perform a deep analysis.",
              name)
          .withFix(fix)
          .add();
      return;
    }

    // the default schema, if set, must be one of the schemas known to the explorer
    String schema = db.attributeValue("schema", "");
    Set<String> schemaNames = Sets.newHashSet();
    Optional<DatabaseInfo> info = explorer.dataMapping().getDatabaseInfo(db);
    DatabaseInfo dbInfo = info.get();
    schemaNames = dbInfo.getSchemaNames();
    // An empty or absent schema attribute means no default schema and raises nothing; a schema
    // such as "sales" missing from the returned names is reported on the mapping tab.
    if (!schema.equals("") && !schemaNames.contains(schema)) {
      createProblem(
              DbMappingProblem.MISMATCH,
              "The default schema %s of the database %s is not valid",
              schema,
              name)
          .propertyTabId(WebMLPropertyGroup.MAPPING.getId())
          .add();
    }
  }
}
