/*
 * Lists the database attributes whose values are looked up from the selected launch configuration
 * instead of the model. The base expander substitutes them only when the root element's
 * localDeploy value is not blank, and passes the element's id to the lookup.
 */
package com.cyderex.ide.deploy.core.expanders;

import org.dom4j.QName;

/**
 * expands the listed attributes of database
 * 
 */
public class DatabaseExpander extends AbstractMFExpander {
	/**
	 * create new expander
	 */
	public DatabaseExpander() {
		// These names have no namespace, so they match only unqualified attributes.
		attributeQNames.add(QName.get("type"));
		attributeQNames.add(QName.get("url"));
		attributeQNames.add(QName.get("username"));
		attributeQNames.add(QName.get("password"));
		attributeQNames.add(QName.get("cryptedPassword"));
		attributeQNames.add(QName.get("schema"));
		attributeQNames.add(QName.get("schemaRegex"));
		attributeQNames.add(QName.get("tableRegex"));
		attributeQNames.add(QName.get("showSQL"));
		attributeQNames.add(QName.get("readIndexes"));
		attributeQNames.add(QName.get("readProcedures"));
		attributeQNames.add(QName.get("tableExportPrefix"));
		attributeQNames.add(QName.get("viewExportPrefix"));
		attributeQNames.add(QName.get("disableViewExportSuffix"));
		attributeQNames.add(QName.get("jndiName"));
		attributeQNames.add(QName.get("connectionCount"));
		attributeQNames.add(QName.get("validateConnection"));
		attributeQNames.add(QName.get("validationQuery"));
		attributeQNames.add(QName.get("isolation"));

		// Runtime variants are separate attributes and must each be listed to be expanded.
		attributeQNames.add(QName.get("runtimeType"));
        attributeQNames.add(QName.get("runtimeURL"));
		attributeQNames.add(QName.get("runtimeUsername"));
        attributeQNames.add(QName.get("runtimeCryptedPassword"));
        attributeQNames.add(QName.get("runtimePassword"));
        attributeQNames.add(QName.get("connectionProvider"));
        
        // Since attributeQNames is a LinkedHashSet, adding a name that is already present has no
        // effect.
        attributeQNames.add(QName.get("ignoreSchema"));
        
	}

}
