package com.cyderex.commons.eclipse.core.resources;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/** A project nature that adds its builders to the project when configured and removes them when deconfigured. */
public abstract class AbstractProjectNature implements IProjectNature {

	private IProject project;

	protected AbstractProjectNature() {
	}

	/** The ids of the builders that the nature installs. */
	protected abstract Iterable<String> getBuilderIds();

	@Override
	public void configure() throws CoreException {
		IProjectDescription description = project.getDescription();
		boolean changed = false;
		for (String builderId : getBuilderIds()) {
			changed |= ProjectBuilders.addBuilder(description, builderId);
		}
		if (changed) {
			project.setDescription(description, null);
		}
	}

	@Override
	public void deconfigure() throws CoreException {
		IProjectDescription description = project.getDescription();
		boolean changed = false;
		for (String builderId : getBuilderIds()) {
			changed |= ProjectBuilders.removeBuilder(description, builderId);
		}
		if (changed) {
			project.setDescription(description, null);
		}
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(IProject project) {
		this.project = project;
	}
}
