/*
 * Generation action limited to the JSP phase; its project check rejects data service and business
 * modeling projects first, then requires the inherited check and local deploy support.
 */
package com.cyderex.ide.deploy.ui.generator.actions;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.startup.ConfigurationOptionsHelper;
import com.cyderex.ide.deploy.core.GenerationPhase;

import org.eclipse.core.resources.IProject;

public class GenerateLayoutAction extends AbstractGenerationAction {

	public GenerateLayoutAction() {
		setPhases(GenerationPhase.toList(GenerationPhase.JSP));
	}

	@Override
	protected boolean supportProject(IProject project) {
        // These nature exclusions come before the inherited check, so such projects are rejected
        // whatever the superclass decides.
        if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataServiceNature")) {
            return false;
        }
        if (ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature")) {
            return false;
        }
		if (!super.supportProject(project)) {
			return false;
		}
		return ConfigurationOptionsHelper.supportLocalDeploy();
	}
}
