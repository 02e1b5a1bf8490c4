package com.cyderex.commons.mf.ui.core.resources;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A build step that an incremental builder runs after its own, on the whole project; it is run
 * when its source file (or any file, without one) changed.
 */
public abstract class ExtraBuilder {

	protected final IProject project;

	protected ExtraBuilder(IProject project) {
		this.project = project;
	}

	public IProject getProject() {
		return project;
	}

	/** The file whose change calls for this step; null for every change. */
	public abstract IFile getSourceFile();

	public abstract void clean(IProgressMonitor monitor);

	public abstract void build(IProgressMonitor monitor);
}
