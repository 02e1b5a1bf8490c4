/*
 * Used when reading tag library descriptors, so the parser does not load a declared DTD from its
 * system id.
 */
package com.cyderex.ide.styles.editors;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Resolves every external entity of a TLD to a fixed placeholder DTD
 */
public class TLDEntityResolver implements EntityResolver {

	public static final TLDEntityResolver INSTANCE = new TLDEntityResolver();

	public InputSource resolveEntity(String publicId, String systemId)
			throws SAXException, IOException {
		// A new stream on each call, since each InputSource's stream is read once.
		InputStream in = IOUtils.toInputStream("<?xml encoding=\"UTF-8\"?><!ELEMENT WebML ANY>");
		return new InputSource(in);
	}

}
