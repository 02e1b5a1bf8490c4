package com.cyderex.model.query;

import java.io.File;
import java.net.URL;

/**
 * Finds the resources (generator files, builtin styles) that queries need, by path.
 */
public interface ResourceLocator {

	/** The URL of a resource path. */
	URL locateResource(String path);

	/** The file of a resource path; null when the resource is not a file. */
	File locateResourceFile(String path);
}
