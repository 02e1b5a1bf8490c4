/*
 * Generation action that asks for both the LOGIC and JSP phases, and offers itself only for
 * projects with neither the data-service nor the business-modeling nature, that the base class
 * accepts, and only when local deploy is supported.
 */
package com.cyderex.ide.deploy.ui.generator.actions;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.startup.ConfigurationOptionsHelper;
import com.cyderex.ide.deploy.core.GenerationPhase;

import org.eclipse.core.resources.IProject;

/**
 * Allow to generate java and jsp
 * 
 */
public class GenerateLogicAndLayoutAction extends AbstractGenerationAction {

  public GenerateLogicAndLayoutAction() {
    setPhases(GenerationPhase.toList(GenerationPhase.LOGIC, GenerationPhase.JSP));
  }

  @Override
  protected boolean supportProject(IProject project) {
    if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataServiceNature")) {
      return false;
    }
    if (ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature")) {
      return false;
    }
    // The two nature rejections come first, then the base class check, and the local-deploy option
    // decides last.
    if (!super.supportProject(project)) {
      return false;
    }
    return ConfigurationOptionsHelper.supportLocalDeploy();
  }
}
