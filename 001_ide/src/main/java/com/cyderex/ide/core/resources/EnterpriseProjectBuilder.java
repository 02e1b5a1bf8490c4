package com.cyderex.ide.core.resources;

import org.eclipse.core.runtime.CoreException;

/**
 * {@link IProjectNature} builder for enterprise projects.
 * 
 * 
 */
public class EnterpriseProjectBuilder extends AbstractEnterpriseProjectBuilder {

	/**
	 * The affected-project expansion comes from AbstractEnterpriseProjectBuilder. This class
	 * supplies only the enterprise builder id.
	 */
	public static final String ID = "com.cyderex.ide.core.enterpriseprojectbuilder"; //$NON-NLS-1$

	/**
	 * Simple constructor.
	 * 
	 * @throws CoreException
	 */
	public EnterpriseProjectBuilder() throws CoreException {
	}

}
