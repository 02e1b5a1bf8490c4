package com.cyderex.ide.styles.core;

import com.cyderex.commons.eclipse.core.resources.AbstractProjectNature;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;

import java.util.Collections;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Nature of the legacy (web) style projects: their layout templates are built and checked by the
 * style builder.
 */
public final class StyleNature extends AbstractProjectNature {

	public static final String ID = "com.cyderex.ide.styles.wrstylenature";

	protected Iterable<String> getBuilderIds() {
		return Collections.singleton("com.cyderex.ide.styles.stylebuilder");
	}

	/**
	 * Adds this nature to the given project.
	 */
	public static void addNature(IProject project, IProgressMonitor monitor) throws CoreException {
		ProjectNatures.addNature(project, ID, monitor);
	}
}
