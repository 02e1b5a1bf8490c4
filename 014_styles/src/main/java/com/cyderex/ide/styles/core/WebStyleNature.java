package com.cyderex.ide.styles.core;

import com.cyderex.commons.eclipse.core.resources.AbstractProjectNature;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;

import java.util.Collections;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This nature is assigned to web style projects to identify them. The
 * WebStyleNature class is a specialized implementation of
 * AbstractProjectNature that overrides the getBuilderIds method.
 */
public final class WebStyleNature extends AbstractProjectNature {
	/**
	 * Nature ID checked by StyleModelManager when deciding whether a project is a style project.
	 */
	public static final String ID = "com.cyderex.ide.styles.webstylenature";

	protected Iterable<String> getBuilderIds() {
		// Projects with this nature get exactly one builder.
		return Collections.singleton("com.cyderex.ide.styles.webstylebuilder");
	}

	/**
	 * Adds this nature to the given project.
	 * 
	 * @param project
	 * @param monitor
	 * @throws CoreException
	 */
	@Deprecated
	public static void addNature(IProject project, IProgressMonitor monitor) throws CoreException {
		// Only delegates to ProjectNatures with this nature's ID.
		ProjectNatures.addNature(project, ID, monitor);
		
	}
}
