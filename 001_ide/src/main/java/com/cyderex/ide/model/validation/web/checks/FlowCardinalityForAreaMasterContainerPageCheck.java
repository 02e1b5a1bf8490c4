/*
 * Enforces flow restrictions on Area, MasterContainer and Page elements: none may be the source of
 * a navigation or data flow, and none may be the target of a data flow unless PrimaryPanelElements
 * accepts it. The three rules are checked independently, so one element can collect up to three
 * problems.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.collect.Iterables;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.PrimaryPanelElements;

import java.util.Collections;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.QName;

public class FlowCardinalityForAreaMasterContainerPageCheck extends AbstractWebCheck {
  /**
   * Built once and shared by all instances; it is unmodifiable, so the element names given to the
   * superclass cannot change.
   */
  private static final Set<QName> QNAMES =
      Collections.unmodifiableSet(toQNames("Area", "MasterContainer", "Page"));

  public FlowCardinalityForAreaMasterContainerPageCheck() {
    super(FlowCardinalityForAreaMasterContainerPageCheck.QNAMES);
  }

  @Override
  protected void doCheck(Element element) {
    String name = MElements.getName(element);
    if (!Iterables.isEmpty(MElements.getOutgoingFlows(element, FlowType.NAVIGATION))) {
      // The first placeholder takes the XML local name, so a Page named Home with a navigation
      // flow reads "The Page Home can not be source of a navigation flow".
      createProblem(
              StructureProblem.INVALID,
              "The %s %s can not be source of a navigation flow",
              element.getName(),
              name)
          .add();
    }
    // The data-flow target rule is the only one with an exemption; the two source rules apply to
    // every matched element.
    if (!PrimaryPanelElements.is(element)
        && !Iterables.isEmpty(MElements.getIncomingFlows(element, FlowType.DATA))) {
      createProblem(
              StructureProblem.REFERENCE_ILLEGAL,
              "The %s %s can not be target of a data flow",
              element.getName(),
              name)
          .add();
    }
    if (!Iterables.isEmpty(MElements.getOutgoingFlows(element, FlowType.DATA))) {
      createProblem(
              StructureProblem.INVALID,
              "The %s %s can not be source of a data flow",
              element.getName(),
              name)
          .add();
    }
  }
}
