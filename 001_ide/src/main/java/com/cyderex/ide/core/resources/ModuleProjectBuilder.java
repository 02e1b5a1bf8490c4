package com.cyderex.ide.core.resources;

import org.eclipse.core.runtime.CoreException;

/**
 * {@link IProjectNature} builder for module projects.
 * 
 */
public class ModuleProjectBuilder extends AbstractEnterpriseProjectBuilder {

	/**
	 * The affected-project expansion comes from AbstractEnterpriseProjectBuilder. This class
	 * supplies only the module builder id.
	 */
	public static final String ID = "com.cyderex.ide.core.moduleprojectbuilder"; //$NON-NLS-1$

	/**
	 * Simple constructor.
	 * 
	 * @throws CoreException
	 */
	public ModuleProjectBuilder() throws CoreException {
	}

}
