package com.cyderex.xsd.resources;

import java.io.InputStream;
import java.net.URI;

/**
 * Finds the content of the documents a schema or service description refers to (imports,
 * includes, embedded schemas), possibly from a cache, and resolves variables in locations.
 */
public interface IResourceLocator {

	InputStream getResourceStream(URI uri) throws Exception;

	/** A URI string, or a path relative to the project the locator serves. */
	InputStream getResourceStream(String path) throws Exception;

	String resolveVariables(String value) throws Exception;
}
