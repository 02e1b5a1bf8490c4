/*
 * Validates a content module definition in two steps: its flows must not join elements of
 * different modules, and it may hold at most one input port definition. The flow check works
 * relative to the id of the nearest enclosing ModuleView, which the helper uses to find the
 * offending flows.
 */
package com.cyderex.ide.model.validation.checks;

import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.model.elements.ContentModuleDefinitionElements;

import java.util.List;

import org.dom4j.Element;

public class ContentModuleDefinitionCheck extends AbstractIfmlCheck {

  public ContentModuleDefinitionCheck() {
    super("ContentModuleDefinition");
  }

  @Override
  protected void doCheck(Element contentModuleDefinition) {
    String name = ContentModuleDefinitionElements
        .getName(contentModuleDefinition);
    checkIntraModulesFlows(contentModuleDefinition, name);
    checkInputPortDefinitions(contentModuleDefinition, name);
  }

  private void checkInputPortDefinitions(Element contentModuleDefinition,
      String name) {
    List<Element> inputPortDefinitions = Elements.selectElements(
        contentModuleDefinition, "InputPortDefinition");
    // Zero or one definition is accepted; two or more give a single problem, not one per extra
    // definition.
    if (inputPortDefinitions.size() > 1) {
      createProblem(StructureProblem.EXCESS,
          "The module %s has multiple Input Port Definitions.", name).add();
    }
  }

  private void checkIntraModulesFlows(Element contentModuleDefinition,
      String name) {

    // ancestor::ModuleView[1] picks the closest ModuleView above the definition, because the
    // ancestor axis counts outward from the node.
    String rootId = contentModuleDefinition
        .valueOf("ancestor::ModuleView[1]/@id");
    List<String> ids = helper.lookForInvalidIntraModulesLinks(
        contentModuleDefinition, rootId);
    if (!ids.isEmpty()) {
      for (String id : ids) {
        // One problem and fix per offending flow. The fix removes that flow by locating it with
        // id('...'), and the message names the flow.
        IFix<?> fix = fixFactory.removeElement("Remove the invalid flow " + id);
        fix = fixFactory.distributed("id('" + id + "')", fix);
        createProblem(
            StructureProblem.REFERENCE_ILLEGAL,
            "The source and target elements of the flow %s belong to different modules",
            id).withFix(fix).add();
      }
    }

  }

}
