/*
 * Reports a VALUE_INVALID problem for each CookieStorageProvider element whose cookieName
 * attribute is missing or empty, naming the provider in the message.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Strings;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;

import org.dom4j.Element;

public class CookieStorageProviderCheck extends AbstractWebCheck {

	public CookieStorageProviderCheck() {
		super("CookieStorageProvider");
	}
	
	@Override
	protected void doCheck(Element cookieStorageProvider) {
		String coockieName = cookieStorageProvider.attributeValue("cookieName");
		// An absent attribute and an empty one are treated alike; the name falls back to empty
		// text so the message never shows null.
		if (Strings.isNullOrEmpty(coockieName)) {
			createProblem(
				StructureProblem.VALUE_INVALID,
				"The cookie name of the Cookie Storage Provider %s is unspecified",
				cookieStorageProvider.attributeValue("name", "")
			).add();
		}
	}
}
