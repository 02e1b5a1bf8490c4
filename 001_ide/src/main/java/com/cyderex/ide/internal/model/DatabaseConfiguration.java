/*
 * Wraps a DatabaseConfiguration element of the XML model and reports IDatabaseConfiguration as its
 * public type; it adds no queries or strategies beyond what WebMLElement provides.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IDatabaseConfiguration;

import org.dom4j.Element;
import org.dom4j.QName;

public class DatabaseConfiguration extends WebMLElement implements IDatabaseConfiguration {
	
	public static final QName QNAME = getQName("DatabaseConfiguration", "webml");
	private static final Class<IDatabaseConfiguration> PUBLIC_TYPE = IDatabaseConfiguration.class;

	public DatabaseConfiguration(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IDatabaseConfiguration> getPublicType() {
		return PUBLIC_TYPE;
	}

}
