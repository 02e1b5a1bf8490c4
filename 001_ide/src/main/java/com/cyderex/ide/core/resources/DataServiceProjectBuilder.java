package com.cyderex.ide.core.resources;

import org.eclipse.core.runtime.CoreException;

/**
 * {@link IProjectNature} builder for data service projects.
 * 
 * @see WRCoreBuilder
 * 
 */
public class DataServiceProjectBuilder extends WRCoreBuilder {

	/**
	 * All build logic comes from WRCoreBuilder. This class only gives data service projects their
	 * own builder id.
	 */
	public static final String ID = "com.cyderex.ide.core.dataserviceprojectbuilder"; //$NON-NLS-1$

	/**
	 * Simple constructor.
	 * 
	 * @throws CoreException
	 */
	public DataServiceProjectBuilder() throws CoreException {
	}

}
