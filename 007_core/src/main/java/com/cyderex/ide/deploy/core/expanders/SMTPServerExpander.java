/*
 * Lists the SMTP server attributes that are read from the selected launch configuration whenever
 * one is set.
 */
package com.cyderex.ide.deploy.core.expanders;

import org.dom4j.QName;

/**
 * expands smtp server attributes.
 * 
 */
public class SMTPServerExpander extends AbstractMFExpander {
	/**
	 * create a new expander
	 */
	public SMTPServerExpander() {
		// Unlisted attributes keep their model values.
		attributeQNames.add(QName.get("jndiName"));
		attributeQNames.add(QName.get("url"));
		attributeQNames.add(QName.get("port"));
		attributeQNames.add(QName.get("useSsl"));
		attributeQNames.add(QName.get("username"));
		attributeQNames.add(QName.get("password"));
		attributeQNames.add(QName.get("cryptedPassword"));
		attributeQNames.add(QName.get("defaultFrom"));
	}
}
