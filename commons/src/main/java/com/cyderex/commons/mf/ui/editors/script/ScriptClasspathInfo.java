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
}
