package com.cyderex.commons.mf.ui.core.resources;

import org.eclipse.core.resources.IFile;

/**
 * Finds the file a script refers to by an identifier (e.g. a library name).
 */
public interface IResourceResolver {

	/** The file of identifier, or null. */
	IFile resolveToFile(String identifier);

	/** The identifier of file, or null when no identifier names it. */
	String resolveToIdentifier(IFile file);
}
