/*
 * Builds schema collections whose resolver turns each import or include location into a URI and
 * reads that document through the resource locator. create installs the resolver; resolve computes
 * the URI, using the including document's URI as the base when it has one.
 */
package com.cyderex.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.resolver.URIResolver;
import com.cyderex.xsd.resources.IResourceLocator;
import com.cyderex.xsd.resources.URIs;

import java.io.File;
import java.net.URI;

import org.xml.sax.InputSource;

/**
 * Creates schema collections whose imports and includes are read through a resource locator.
 */
public final class XmlSchemaCollectionFactory {

	private XmlSchemaCollectionFactory() {
	}

	/** The locator may be null: documents are then read directly from their URI. */
	public static XmlSchemaCollection create(final IResourceLocator locator) {
		XmlSchemaCollection schemas = new XmlSchemaCollection();
		schemas.setSchemaResolver(new URIResolver() {
			public InputSource resolveEntity(String targetNamespace, String schemaLocation, String baseUri) {
				// An import that gives no location yields null instead of failing.
				if (schemaLocation == null || schemaLocation.length() == 0) {
					return null;
				}
				try {
					URI uri = resolve(schemaLocation, baseUri);
					InputSource source = new InputSource(URIs.getInputStream(uri, locator));
					// The source is tagged with the URI it was read from.
					source.setSystemId(uri.toString());
					return source;
				} catch (Exception e) {
					// Any URI or read error becomes unchecked, naming both the location and the
					// base, so one unreadable include stops the whole load.
					throw new RuntimeException("Unable to read schema '" + schemaLocation + "' from '" + baseUri + "'", e);
				}
			}
		});
		return schemas;
	}

	static URI resolve(String location, String baseUri) throws Exception {
		// Backslashes and spaces are made URI-safe first, so a Windows-style a\b c.xsd parses as
		// a/b%20c.xsd.
		URI uri = new URI(location.replace('\\', '/').replace(" ", "%20"));
		if (uri.isAbsolute()) {
			return uri.normalize();
		}
		if (baseUri != null && baseUri.length() > 0) {
			URI base = new URI(baseUri.replace('\\', '/').replace(" ", "%20"));
			// The base's fragment is dropped before resolving against it.
			if (base.getFragment() != null) {
				base = new URI(base.getScheme(), base.getSchemeSpecificPart(), null);
			}
			if (base.isAbsolute() || base.getPath() != null) {
				return base.resolve(uri).normalize();
			}
		}
		// With no usable base, the location is read as a file path relative to the working
		// directory.
		return new File(location).toURI().normalize();
	}
}
