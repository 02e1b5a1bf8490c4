/*
 * Passes an Eclipse workspace IProject and its plugin model unchanged to
 * AbstractComponentsProject, adding no behavior.
 */
package com.cyderex.ide.units.internal.core;

import com.cyderex.ide.units.core.IPluginModel;

import org.eclipse.core.resources.IProject;

public final class WorkspaceComponentsProject extends
		AbstractComponentsProject {

	public WorkspaceComponentsProject(IProject project,
			final IPluginModel componentsModel) {
		super(project, componentsModel);
	}

}
