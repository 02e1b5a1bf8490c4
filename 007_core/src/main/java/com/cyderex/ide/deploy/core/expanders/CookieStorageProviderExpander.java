package com.cyderex.ide.deploy.core.expanders;

import org.dom4j.QName;

/**
 * expands cookieName, domain, timeout and encryptionKey attributes
 * 
 */
public class CookieStorageProviderExpander extends AbstractMFExpander {
	/**
	 * create a new expander
	 */
	public CookieStorageProviderExpander() {
		// Only these four are expanded. All other attributes are read as stored.
		attributeQNames.add(QName.get("cookieName"));
		attributeQNames.add(QName.get("domain"));
        attributeQNames.add(QName.get("timeout"));
        attributeQNames.add(QName.get("encryptionKey"));
	}
}
