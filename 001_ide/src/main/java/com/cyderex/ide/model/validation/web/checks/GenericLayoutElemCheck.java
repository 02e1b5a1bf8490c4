/*
 * Validates layout decoration holders against the activation expressions they may reference.
 * doCheck runs two passes. The first resolves each of eight layout-namespace condition attributes,
 * or its Variable fallback, against the element's activation expressions plus those of its
 * effective master container. The second resolves the condition attribute of each Conditional
 * layout child against the element's own activation expressions only. Each unresolved reference
 * yields a REFERENCE_INVALID problem on the condition tab, with a fix that removes the offending
 * attribute or element.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.WebMLPropertyGroup;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.model.Constants;
import com.cyderex.model.webold.elements.OldWebElements;

import java.util.List;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.QName;

public class GenericLayoutElemCheck extends AbstractWebCheck {

  public boolean filterXMLElement(Element element) {
    return OldWebElements.isLayoutDecorationHolder(element);
  }

  @Override
  protected void doCheck(Element genericLayoutElement) {
    checkVisibilityConditions(genericLayoutElement);
    checkConditionalElemsCond(genericLayoutElement);
  }

  private void checkVisibilityConditions(Element genericLayoutElement) {
    // Each call pairs a local attribute name with the label used in the message; the calls are
    // independent, so one element can produce up to eight problems.
    checkVisibilityCondition(genericLayoutElement, "gridVisibilityCondition", "grid visibility condition");
    checkVisibilityCondition(genericLayoutElement, "cellVisibilityCondition", "cell visibility condition");
    checkVisibilityCondition(genericLayoutElement, "componentVisibilityCondition", "component visibility condition");
    checkVisibilityCondition(genericLayoutElement, "attributeVisibilityCondition", "attribute visibility condition");
    checkVisibilityCondition(genericLayoutElement, "fieldVisibilityCondition", "field visibility condition");
    checkVisibilityCondition(genericLayoutElement, "fieldDisableCondition", "field disable condition");
    checkVisibilityCondition(genericLayoutElement, "eventVisibilityCondition", "event visibility condition");
    checkVisibilityCondition(genericLayoutElement, "eventDisableCondition", "event disable condition");
  }

  private void checkVisibilityCondition(Element genericLayoutElement, String name, String invalidLabel) {
    String attrValue =
        genericLayoutElement.attributeValue(QName.get(name, Constants.LAYOUT_NS));
    if (Strings.isNullOrEmpty(attrValue)) {
      // Falls back to the layout:<name>Variable attribute. When it is set, "Variable" is appended
      // to name, so the removal fix targets layout:<name>Variable instead.
      attrValue = genericLayoutElement.attributeValue(QName.get(name + "Variable", Constants.LAYOUT_NS));
      if (!Strings.isNullOrEmpty(attrValue)) {
        name += "Variable";
      }
    }
    // Neither the attribute nor its Variable form is set, so there is nothing to resolve.
    if (Strings.isNullOrEmpty(attrValue)) return;
    boolean found = false;
    List<Element> conditions = Lists.newArrayList();
    conditions.addAll(explorer.expressions().getAvailableActivationExpressions(genericLayoutElement));
    // Expressions reachable through the effective master container are also valid targets; when
    // there is none, orNull gives null and only the element's own expressions are searched.
    Element masterPage = explorer.intModel().getEffectiveMasterContainer(genericLayoutElement).orNull();
    if(masterPage != null) {
      conditions.addAll(explorer.expressions().getAvailableActivationExpressions(masterPage));
    }
    for (Element cond : conditions) {
      // Matching is by exact id; a condition without an id compares as the empty string, which
      // never equals the non-empty attrValue.
      if (cond.attributeValue("id", "").equals(attrValue)) {
        found = true;
        break;
      }
    }
    if (!found) {
      // The fix uses the layout prefix with the possibly suffixed name, e.g.
      // layout:cellVisibilityConditionVariable when only the fallback attribute was set.
      IFix<?> fix = fixFactory.removeAttribute("layout:" + name);
      createProblem(
              StructureProblem.REFERENCE_INVALID,
              "Invalid '%s' for the element.",
              invalidLabel)
          .propertyTabId(WebMLPropertyGroup.CONDITION.getId())
          .withFix(fix)
          .add();
    }
  }

  private void checkConditionalElemsCond(Element genericLayoutElement) {
    // Ids are gathered once into a set so each conditional child costs one lookup; unlike
    // checkVisibilityCondition, the master container's expressions are not added here.
    Set<String> availableActivationExpressionsIds = Sets.newHashSet();
    for (Element activationExpr : explorer.expressions().getAvailableActivationExpressions(genericLayoutElement)) {
      availableActivationExpressionsIds.add(activationExpr.attributeValue("id", ""));
    }
    List<Element> conditionalElems =
        Elements.selectElements(
            genericLayoutElement,
            "layout:ConditionalGridVisibility|layout:ConditionalCellVisibility|layout:ConditionalComponentVisibility|layout:ConditionalAttributeVisibility|layout:ConditionalFieldVisibility|layout:ConditionalFieldDisable|layout:ConditionalLinkVisibility|layout:ConditionalLinkDisable");
    for (Element conditionalElem : conditionalElems) {
      String condIdRef = conditionalElem.attributeValue("condition");
      // A conditional element with no condition reference is skipped rather than reported.
      if (Strings.isNullOrEmpty(condIdRef)) {
        continue;
      }
      if (!availableActivationExpressionsIds.contains(condIdRef)) {
        IFix<?> fix =
            fixFactory.removeElement(
                "Remove the invalid conditional" + conditionalElem.getName());
        // The removal fix is wrapped with an XPath that selects the layout child by its local name
        // and condition value, e.g. layout:ConditionalLinkVisibility[string(@condition) = 'c1'].
        fix =
            fixFactory.distributed(
                "layout:"
                    + conditionalElem.getName()
                    + "[string(@condition) = '"
                    + condIdRef
                    + "']",
                fix);
        createProblem(
                StructureProblem.REFERENCE_INVALID,
                "Invalid condition for %s element",
                conditionalElem.getName())
            .propertyTabId(WebMLPropertyGroup.CONDITION.getId())
            .withFix(fix)
            .add();
      }
    }
  }
}
