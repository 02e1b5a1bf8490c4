/*
 * Builds the entries of a generation drop-down menu, each an anonymous SubGenerationAction with a
 * label, icon and phase list. Every entry is enabled only when local deploy is supported and the
 * current project has at least one of that entry's natures. The full-project layout and logic
 * entries need the Enterprise nature. The layout and combined entries need a web, module or wr
 * project nature. The logic-only entry also accepts the data-model and data-service natures.
 */
package com.cyderex.ide.deploy.ui.generator.actions;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.startup.ConfigurationOptionsHelper;
import com.cyderex.ide.deploy.core.GenerationPhase;
import com.cyderex.ide.deploy.ui.graphics.DeployImage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IAction;

/**
 * Generate Part Layout, Logic or Layout and Logic
 * 
 */
public class GeneratePartialDropDownAction extends AbstractGenerationDropDownAction {

  @Override
  protected List<IAction> createActions() {
    // Entries are appended in the order of the blocks below, so this list order is the order
    // callers receive.
    List<IAction> actions = Lists.newArrayList();
    // Enterprise project only
    {
      SubGenerationAction generateAllPagesOnlyAction = new SubGenerationAction() {

        // The nature is read from getProject(); the project, rootElement and elements arguments
        // are not consulted in this check.
        protected boolean doCalculateEnabled(IProject project, IMFRootElement rootElement,
            List<IMFElement> elements) {
          if (!ConfigurationOptionsHelper.supportLocalDeploy()) {
            return false;
          }
          return ProjectNatures.hasNature(getProject(), "com.cyderex.ide.EnterpriseNature");
        }
      };
      generateAllPagesOnlyAction.setText("Generate Full Enterprise Project Layout");
      // The tooltip is copied from the text set just above, so the two stay identical.
      generateAllPagesOnlyAction.setToolTipText(generateAllPagesOnlyAction.getText());
      generateAllPagesOnlyAction.setImageDescriptor(DeployImage.GEN_WHOLE_EP_LAYOUT_TOOL.getDescriptor());
      // Only the JSP_FULL phase runs, so a full layout pass is requested without logic.
      generateAllPagesOnlyAction.setPhases(GenerationPhase.toList(GenerationPhase.JSP_FULL));
      actions.add(generateAllPagesOnlyAction);
    } {
      SubGenerationAction generateAllLogicOnlyAction = new SubGenerationAction() {

        protected boolean doCalculateEnabled(IProject project, IMFRootElement rootElement,
            List<IMFElement> elements) {
          if (!ConfigurationOptionsHelper.supportLocalDeploy()) {
            return false;
          }
          return ProjectNatures.hasNature(getProject(), "com.cyderex.ide.EnterpriseNature");
        }
      };
      generateAllLogicOnlyAction.setText("Generate Full Enterprise Project Logic");
      generateAllLogicOnlyAction.setToolTipText(generateAllLogicOnlyAction.getText());
      generateAllLogicOnlyAction.setImageDescriptor(DeployImage.GEN_WHOLE_EP_LOGIC_TOOL.getDescriptor());
      // Only the LOGIC_FULL phase runs, which makes this the logic counterpart of the full layout
      // entry.
      generateAllLogicOnlyAction.setPhases(GenerationPhase.toList(GenerationPhase.LOGIC_FULL));
      actions.add(generateAllLogicOnlyAction);
    }
    {
      SubGenerationAction generatePagesOnlyAction = new SubGenerationAction() {

        protected boolean doCalculateEnabled(IProject project, IMFRootElement rootElement,
            List<IMFElement> elements) {
          if (!ConfigurationOptionsHelper.supportLocalDeploy()) {
            return false;
          }
          // Any one of the three natures is enough. An Enterprise project with none of them gets
          // only the two full-project entries.
          return (
              ProjectNatures.hasNature(getProject(), "com.cyderex.ide.WebModelNature") ||
              ProjectNatures.hasNature(getProject(), "com.cyderex.ide.ModuleNature") ||
              ProjectNatures.hasNature(getProject(), "com.cyderex.ide.wrprojectnature"));
        }
      };
      generatePagesOnlyAction.setText("Generate Layout");
      generatePagesOnlyAction.setToolTipText("Generate Layout");
      generatePagesOnlyAction.setImageDescriptor(DeployImage.GEN_LAYOUT_TOOL.getDescriptor());
      generatePagesOnlyAction.setPhases(GenerationPhase.toList(GenerationPhase.JSP));
      actions.add(generatePagesOnlyAction);
    } {
      SubGenerationAction generateLogicOnlyAction = new SubGenerationAction() {

        protected boolean doCalculateEnabled(IProject project, IMFRootElement rootElement,
            List<IMFElement> elements) {
          if (!ConfigurationOptionsHelper.supportLocalDeploy()) {
            return false;
          }
          // This is a superset of the layout natures. For example, a project with only the
          // DataServiceNature enables Generate Logic but neither Generate Layout nor Generate
          // Logic and Layout.
          return (
              ProjectNatures.hasNature(getProject(), "com.cyderex.ide.DataModelNature") ||
              ProjectNatures.hasNature(getProject(), "com.cyderex.ide.WebModelNature") ||
              ProjectNatures.hasNature(getProject(), "com.cyderex.ide.ModuleNature") ||
              ProjectNatures.hasNature(getProject(), "com.cyderex.ide.wrprojectnature") || 
              ProjectNatures.hasNature(getProject(), "com.cyderex.ide.DataServiceNature"));
        }
      };
      generateLogicOnlyAction.setText("Generate Logic");
      generateLogicOnlyAction.setToolTipText("Generate Logic");
      generateLogicOnlyAction.setImageDescriptor(DeployImage.GEN_LOGIC_TOOL.getDescriptor());
      generateLogicOnlyAction.setPhases(GenerationPhase.toList(GenerationPhase.LOGIC));
      actions.add(generateLogicOnlyAction);
    } {
      SubGenerationAction generateLogicAndLayoutAction = new SubGenerationAction() {

        protected boolean doCalculateEnabled(IProject project, IMFRootElement rootElement,
            List<IMFElement> elements) {
          if (!ConfigurationOptionsHelper.supportLocalDeploy()) {
            return false;
          }
          // The nature set is the same as for layout-only, so this entry is enabled exactly when
          // Generate Layout is.
          return (
              ProjectNatures.hasNature(getProject(), "com.cyderex.ide.WebModelNature") ||
              ProjectNatures.hasNature(getProject(), "com.cyderex.ide.ModuleNature") ||
              ProjectNatures.hasNature(getProject(), "com.cyderex.ide.wrprojectnature"));
        }
      };
      generateLogicAndLayoutAction.setText("Generate Logic and Layout");
      generateLogicAndLayoutAction.setToolTipText("Generate Logic and Layout");
      generateLogicAndLayoutAction.setImageDescriptor(DeployImage.GEN_LOGIC_AND_LAYOUT_TOOL.getDescriptor());
      // The phases are the same as in GenerateLogicAndLayoutAction, LOGIC followed by JSP.
      generateLogicAndLayoutAction.setPhases(GenerationPhase.toList(GenerationPhase.LOGIC, GenerationPhase.JSP));
      actions.add(generateLogicAndLayoutAction);
    }
    // The returned list always holds five actions; enablement is decided per action later, not by
    // leaving entries out.
    return actions;
  }

}
