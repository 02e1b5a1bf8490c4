/*
 * SAX entity resolver that answers any system id ending in unit-descriptor.dtd with the DTD stored
 * beside this class on the classpath, so that DTD is not loaded from its declared location; any
 * other id returns null, which leaves the parser's default resolution in place.
 */
package com.cyderex.ide.units.ui.wizards;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class UnitDescriptorEntityResolver implements EntityResolver {
	
	/**
	 * Holds no state, so one shared instance can serve every parser.
	 */
	public static final EntityResolver INSTANCE = new UnitDescriptorEntityResolver();
	
	@Override
	public InputSource resolveEntity(String publicId, String systemId)
			throws SAXException, IOException {
		if (systemId.endsWith("unit-descriptor.dtd")) {
			InputStream in = getClass().getResourceAsStream("unit-descriptor.dtd");
			return new InputSource(in);
		}
		return null;
	}

}
