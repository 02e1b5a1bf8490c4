package com.cyderex.ide.styles.core;

import com.cyderex.commons.eclipse.core.resources.AbstractProjectNature;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;

import java.util.Collections;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Project Nature for Mobile Style projects. Mobile Style projects contain user
 * defined Mobile Page Layouts.
 */
public final class MobileStyleNature extends AbstractProjectNature {
	/**
	 * The id identifier for this project nature
	 */
	public static final String ID = "com.cyderex.ide.styles.mobilestylenature"; //$NON-NLS-1$

	/**
	 * Exactly one builder is tied to projects with this nature.
	 */
	protected Iterable<String> getBuilderIds() {
		return Collections.singleton("com.cyderex.ide.styles.mobilestylebuilder"); //$NON-NLS-1$
	}

	/**
	 * Add the given project nature to the given project
	 * 
	 * @param project
	 *            the project you want to add the nature
	 * @param monitor
	 *            
	 * @throws CoreException
	 * @deprecated Use instead {@link ProjectNatures#addNature(IProject, String, IProgressMonitor)}
	 */
	@Deprecated
	public static void addNature(IProject project, IProgressMonitor monitor) throws CoreException {
	    // Delegates with this nature's ID; it does nothing else.
	    ProjectNatures.addNature(project, ID, monitor);
	}
}
