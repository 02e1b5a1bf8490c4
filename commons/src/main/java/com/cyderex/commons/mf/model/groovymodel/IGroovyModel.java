package com.cyderex.commons.mf.model.groovymodel;

import org.eclipse.core.resources.IFile;

/**
 * The Groovy libraries available to the scripts of a model.
 */
public interface IGroovyModel {

	/** @return the library of that qualified name, null if none. */
	ICodeUnit getLibrary(String name);

	/** @return the qualified name of a library file, null if it is not one. */
	String getLibraryName(IFile file);
}
