package com.cyderex.commons.mf.ui.editors.script;

import org.eclipse.core.resources.IProject;

/**
 * Where the classes a script may use come from: the projects (and their libraries) in scope.
 */
public interface IClasspathInfo {

	/** Whether the CydeRex runtime libraries are in scope. */
	boolean includeRuntime();

	/** The projects whose classes are in scope; may be empty. */
	IProject[] getProjects();
}
