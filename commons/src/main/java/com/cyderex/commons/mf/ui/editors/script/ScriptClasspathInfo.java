package com.cyderex.commons.mf.ui.editors.script;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * The classpath of a script: the runtime libraries (when included), the projects and extra
 * library paths; imports lists the packages a script sees without importing them.
 */
public class ScriptClasspathInfo implements IClasspathInfo {

	private final boolean includeRuntime;

	private final IProject[] projects;

	private final List<IPath> libraries;

	private final List<String> imports;

	public ScriptClasspathInfo(boolean includeRuntime, IProject[] projects, List<IPath> libraries, List<String> imports) {
		this.includeRuntime = includeRuntime;
		this.projects = projects == null ? new IProject[0] : projects;
		this.libraries = libraries == null ? Collections.<IPath> emptyList() : libraries;
		this.imports = imports == null ? Collections.<String> emptyList() : imports;
	}

	@Override
	public boolean includeRuntime() {
		return includeRuntime;
	}

	@Override
	public IProject[] getProjects() {
		return projects;
	}

	public List<IPath> getLibraries() {
		return libraries;
	}

	public List<String> getImports() {
		return imports;
	}

	/** The open Java projects among the given ones (none for null). */
	public static List<org.eclipse.jdt.core.IJavaProject> filterJavaProjects(IProject[] projects) {
		List<org.eclipse.jdt.core.IJavaProject> result = new java.util.ArrayList<org.eclipse.jdt.core.IJavaProject>();
		if (projects != null) {
			for (IProject project : projects) {
				try {
					if (project.isOpen() && project.hasNature(org.eclipse.jdt.core.JavaCore.NATURE_ID)) {
						result.add(org.eclipse.jdt.core.JavaCore.create(project));
					}
				} catch (org.eclipse.core.runtime.CoreException e) {
					// not readable: not a Java project here
				}
			}
		}
		return result;
	}
}
