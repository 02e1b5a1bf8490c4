/*
 * Lists the web project attributes whose values come from the selected launch configuration, some
 * of them in the database namespace. It also overrides the value lookup so that no attribute map
 * is passed. As in the base expander, substitution happens only when the root element's
 * localDeploy value is not blank, and attributes that are not listed come straight from the model.
 */
package com.cyderex.ide.deploy.core.expanders;

import com.cyderex.commons.dom4j.IExpandableElement;
import com.cyderex.ide.deploy.core.DeployCore;

import org.dom4j.QName;

/**
 * expands the listed attributes of web project
 * 
 *
 */
public class WebProjectExpander extends AbstractMFExpander {
	/**
	 * create a new expander
	 */
	public WebProjectExpander() {
		// Names without a namespace match only unqualified attributes of the web project element.
		attributeQNames.add(QName.get("httpPort"));
		attributeQNames.add(QName.get("httpsPort"));
		attributeQNames.add(QName.get("defaultApplicationEncoding"));
		attributeQNames.add(QName.get("defaultServerEncoding"));
		attributeQNames.add(QName.get("serverName"));
		attributeQNames.add(QName.get("useAbsoluteURL"));
		attributeQNames.add(QName.get("useDefaultURLEncoding"));
		attributeQNames.add(QName.get("sessionTimeout"));
		attributeQNames.add(QName.get("maxUploadFileSize"));
		attributeQNames.add(QName.get("enableBrowserIntegration"));
		attributeQNames.add(QName.get("enableInspectElements"));
		attributeQNames.add(QName.get("runningProfile"));
		attributeQNames.add(QName.get("protectURL"));
		attributeQNames.add(QName.get("protectBLOB"));
		attributeQNames.add(QName.get("digestId"));
		attributeQNames.add(QName.get("digestWithSessionId"));
		attributeQNames.add(QName.get("digestType"));
		attributeQNames.add(QName.get("digestProviderClass"));
		attributeQNames.add(QName.get("digestAlgorithm"));
		attributeQNames.add(QName.get("adminArea"));
		attributeQNames.add(QName.get("adminPath"));
		attributeQNames.add(QName.get("adminUser"));
		attributeQNames.add(QName.get("adminPassword"));
		attributeQNames.add(QName.get("adminCryptedPassword"));
        attributeQNames.add(QName.get("threadPoolSize"));
		attributeQNames.add(QName.get("jobStoreType"));
        // The "db:" names are built with DB_NS, so they match attributes in that namespace. Their
        // qualified name, including the "db:" prefix, is what is passed to the lookup.
        attributeQNames.add(QName.get("db:jobDatabase", DB_NS));
        attributeQNames.add(QName.get("db:jobSchema", DB_NS));
        attributeQNames.add(QName.get("db:jobTablePrefix", DB_NS));
        attributeQNames.add(QName.get("db:clusteredJobStore", DB_NS));
		attributeQNames.add(QName.get("jobGroupName"));
		attributeQNames.add(QName.get("bundleStoreType"));
		attributeQNames.add(QName.get("db:bundleRefreshTimeout",DB_NS));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getAttributeValue(IExpandableElement element, QName qName) {
		// Unlike the base version, this reads no id from the element and passes null instead of an
		// attribute map, so the looked-up values receive no id or type values.
		return DeployCore.getDeployAttributeValue(project, getLaunchConfiguration(),
				element.getQualifiedName(), qName.getQualifiedName(), null);
	}
}
