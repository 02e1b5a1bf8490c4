/*
 * Validates hybrid module definitions through five independent passes. They share the name and the
 * list of direct InputPortDefinition children, both computed once in doCheck. The passes cover how
 * the content page fits with the ports, flows that cross module boundaries (found by the helper
 * relative to the enclosing ModuleView), the number of input ports, the helper's single-element
 * rule, and the input port that BPM activity modules require. No pass stops another, so one
 * definition can collect several problems.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Strings;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.InteractionProblem;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.model.Constants;
import com.cyderex.model.elements.HybridModuleDefinitionElements;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public class HybridModuleDefinitionCheck extends AbstractWebCheck {

  public HybridModuleDefinitionCheck() {
    super("HybridModuleDefinition");
  }

  @Override
  protected void doCheck(Element hybridModuleDefinition) {
    String name = HybridModuleDefinitionElements.getName(hybridModuleDefinition);
    // Selected once and passed to three checks, so each sees the same child list.
    List<Element> inputPortDefinitions = Elements.selectElements(hybridModuleDefinition, "InputPortDefinition");
    checkContentPage(hybridModuleDefinition, name);
    checkIntraModulesFlows(hybridModuleDefinition, name);
    checkInputPortDefinitions(hybridModuleDefinition, name, inputPortDefinitions);
    checkModuleWithSingleElement(hybridModuleDefinition, name, inputPortDefinitions);
    checkBPM(hybridModuleDefinition, name, inputPortDefinitions);
  }

  private void checkBPM(Element hybridModuleDefinition, String name, List<Element> inputPortDefinitions) {
    String moduleType = hybridModuleDefinition.attributeValue(QName.get("moduleType", Constants.BPM_NS));
    String activityInfo = hybridModuleDefinition.attributeValue(QName.get("activityInfo", Constants.BPM_NS));
    // Both BPM attributes must be present; if either is null or empty, nothing is checked.
    if (Strings.isNullOrEmpty(moduleType) || Strings.isNullOrEmpty(activityInfo)) return;

    if (moduleType.equals("activity")) {
      // Only an activity whose activityInfo is anything but "true" needs an input port; e.g.
      // moduleType "activity" with activityInfo "false" and no ports yields MISSING.
      if (!activityInfo.equals("true") && inputPortDefinitions.isEmpty()) {
        createProblem(
            StructureProblem.MISSING,
            "The mandatory Input Port Definition is missing for activity module %s.",
            name)
            .add();
      }
    }
  }

  private void checkModuleWithSingleElement(
      Element hybridModuleDefinition, String name, List<Element> inputPortDefinitions) {
    // Any non-null result from the helper is reported as a missing outgoing flow; the returned
    // value itself is ignored.
    if (helper.checkModuleWithSingleElement(hybridModuleDefinition, name, inputPortDefinitions)
        != null) {
      createProblem(
              InteractionProblem.INCONSISTENCY,
              "Missing flow outgoing from input port of module %s",
              name)
          .add();
    }
  }

  private void checkInputPortDefinitions(
      Element hybridModuleDefinition, String name, List<Element> inputPortDefinitions) {
    // One input port is allowed; two or more give a single EXCESS problem, not one per extra port.
    if (inputPortDefinitions.size() > 1)
      createProblem(
              StructureProblem.EXCESS,
              "The Hybrid Module Definition %s has multiple Input Port Definitions.",
              name)
          .add();
  }

  private void checkIntraModulesFlows(Element hybridModuleDefinition, String name) {
    // The XPath takes the id of the nearest ModuleView ancestor; with no such ancestor the string
    // value is empty.
    String rootId = hybridModuleDefinition.valueOf("ancestor::ModuleView[1]/@id");
    List<String> ids = helper.lookForInvalidIntraModulesLinks(hybridModuleDefinition, rootId);

    if (!ids.isEmpty()) {

      // Each invalid flow gets its own problem and a removal fix aimed at that flow through
      // id('...').
      for (String id : ids) {
        IFix<?> fix = fixFactory.removeElement("Remove the invalid flow " + id);
        fix = fixFactory.distributed("id('" + id + "')", fix);
        createProblem(
                StructureProblem.REFERENCE_ILLEGAL,
                "The source and target elements of the flow %s belong to different modules",
                id)
            .withFix(fix)
            .add();
      }

      return;
    }
  }

  private void checkContentPage(Element hybridModuleDefinition, String name) {
    String contentPage = hybridModuleDefinition.attributeValue("contentPage");
    // With no content page, a module whose first input port carries data flows but no navigation
    // flows is reported; without an input port there is nothing to check.
    if (Strings.isNullOrEmpty(contentPage)) {
      Element inputPortDef =
          Elements.selectSingleElement(hybridModuleDefinition, "InputPortDefinition");
      if(inputPortDef == null) return;
      if (Elements.selectElements(inputPortDef, "NavigationFlow").isEmpty()
          && !Elements.selectElements(inputPortDef, "DataFlow").isEmpty())
        createProblem(
                InteractionProblem.INCONSISTENCY,
                "The Hybrid Module Definition %s does not have output Navigation Flows.",
                name)
            .add();
      return;
    }

    // When a content page is declared, any output port definition conflicts with it.
    List<Element> outputPorts =
        Elements.selectElements(hybridModuleDefinition, "OutputPortDefinition");
    if (!outputPorts.isEmpty()) {
      createProblem(
              InteractionProblem.INCONSISTENCY,
              "The Hybrid Module Definition %s contains some Output Port Definitions but it has also a content page declared.",
              name)
          .add();
      return;
    }
  }
}
