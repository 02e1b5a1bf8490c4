package com.cyderex.ide.core.contributors;

import java.util.Set;

import org.eclipse.core.runtime.IExecutableExtension;

/**
 * Contributor that checks multi-file projects, providing a set of ids.
 */
public interface IMultiFileProjectChecker extends IExecutableExtension {

	/**
	 * Implementations are executable extensions and receive their configuration through
	 * setInitializationData.
	 */
	public static final String CONTRIBUTOR_NAME = "MultiFileProjectChecker";

	public Set<String> getUnhangableIds();
}
