package com.cyderex.commons.transform.groovy;

import java.io.InputStream;

/**
 * Provides the sources of the Groovy libraries that scripts import by name.
 */
public interface IGroovyLibraryProvider {

	/** The source of a library, or null when there is no library of that name. */
	InputStream getLibrarySource(String libraryName);
}
