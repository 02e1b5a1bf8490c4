package com.cyderex.ide.core.resources;

import org.eclipse.core.runtime.CoreException;

/**
 * {@link IProjectNature} builder for business projects.
 * 
 * @see WRCoreBuilder
 * 
 */
public class BusinessProjectBuilder extends WRCoreBuilder {

	/**
	 * All build logic comes from WRCoreBuilder. This class only gives business projects their own
	 * builder id.
	 */
	public static final String ID = "com.cyderex.ide.core.businessprojectbuilder"; //$NON-NLS-1$

	/**
	 * Simple constructor.
	 * 
	 * @throws CoreException
	 */
	public BusinessProjectBuilder() throws CoreException {
	}

}
