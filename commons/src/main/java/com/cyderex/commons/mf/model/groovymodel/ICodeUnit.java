package com.cyderex.commons.mf.model.groovymodel;

import org.eclipse.core.resources.IFile;

/**
 * A Groovy library of a project: a source file.
 */
public interface ICodeUnit {

	/** The qualified name (package and file name, dot separated). */
	String getName();

	IFile getSourceFile();
}
