package com.cyderex.ide.core.resources;

import org.eclipse.core.runtime.CoreException;

/**
 * {@link IProjectNature} builder for mobile projects.
 *
 *
 */
public class MobileProjectBuilder extends WRCoreBuilder {

	/**
	 * All build logic comes from WRCoreBuilder. This class only supplies the mobile project
	 * builder id.
	 */
	public static final String ID = "com.cyderex.ide.core.mobileprojectbuilder"; //$NON-NLS-1$

	/**
	 * Simple constructor.
	 *
	 * @throws CoreException
	 */
	public MobileProjectBuilder() throws CoreException {
	}

}
