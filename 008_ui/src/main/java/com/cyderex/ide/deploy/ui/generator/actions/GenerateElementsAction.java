/*
 * Generation action for the selected elements over every generation phase; it is offered only
 * where the inherited project check passes and local deploy is supported.
 */
package com.cyderex.ide.deploy.ui.generator.actions;

import com.cyderex.commons.startup.ConfigurationOptionsHelper;
import com.cyderex.ide.deploy.core.GenerationPhase;

import org.eclipse.core.resources.IProject;

public class GenerateElementsAction extends AbstractGenerationAction {

	public GenerateElementsAction() {
		setPhases(GenerationPhase.toList(GenerationPhase.ALL));
	}

	@Override
	protected boolean supportProject(IProject project) {
		if (!super.supportProject(project)) {
			return false;
		}
		return ConfigurationOptionsHelper.supportLocalDeploy();
	}
}
