/*
 * Checks that a layout attribute, field or event element refers to an id that the component named
 * by its componentId attribute makes available. The element's local name chooses both the list of
 * valid ids and the attribute that holds the reference. An invalid reference is reported with a
 * fix that recomputes the component's layout elements.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.WebMLPropertyGroup;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.model.ElementNames;

import java.util.HashSet;

import org.dom4j.Element;

/**
 * Checker for XML elements of type <code>layout:attribute</code>,
 * or <code>layout:field</code>, or <code>layout:event</code>.
 */
@SuppressWarnings({"UnusedDeclaration", "SpellCheckingInspection"})
public class LayoutComponentPartCheck extends AbstractIfmlCheck {

  public LayoutComponentPartCheck() {
    super(ImmutableSet.of(ElementNames.LAYOUT_ATTRIBUTE, ElementNames.LAYOUT_FIELD, ElementNames.LAYOUT_EVENT));
  }

  @Override
  protected void doCheck(Element layoutCompPart) {
    String componentId = layoutCompPart.attributeValue("componentId");

    // An element without componentId is skipped, because there is no component to check against.
    if (Strings.isNullOrEmpty(componentId)) {
      return;
    }

    Element unit = explorer.getById(componentId);

    HashSet<String> validIds = Sets.newHashSet();
    String name = "";
    String elemName = layoutCompPart.getName();

    // The comparison assumes the element's prefix is "layout", since only the local name is taken
    // from the element.
    if (ElementNames.LAYOUT_ATTRIBUTE.getQualifiedName().equals("layout:" + elemName)) {
      validIds.addAll(explorer.layoutModel().getAvailableLayoutAttributeIds(unit));
      name = "attribute";

    } else if (ElementNames.LAYOUT_FIELD.getQualifiedName().equals("layout:" + elemName)) {
      validIds.addAll(explorer.layoutModel().getAvailableLayoutFieldIds(unit));
      name = "field";

    } else if (ElementNames.LAYOUT_EVENT.getQualifiedName().equals("layout:" + elemName)) {
      validIds.addAll(explorer.layoutModel().getAvailableLayoutEventIds(unit));
      name = "event";
    }

    // If the element matched none of the three kinds, name stays empty and validIds stays empty,
    // so any such element is reported. A missing reference attribute becomes "", which is reported
    // unless "" is one of the valid ids.
    String refId = layoutCompPart.attributeValue(name, "");

    if (!validIds.contains(refId)) {
      IFix<?> fix = fixFactory.postUpdateElement("Recompute the layout elements for the component");
      // The recompute fix is wrapped so that it applies to the component element, which is
      // addressed by an id() expression built from its id attribute, rather than to the layout
      // element.
      fix = fixFactory.distributed("id('" + unit.attributeValue("id") + "')", fix);
      createProblem(StructureProblem.REFERENCE_INVALID,
          "The %s %s referenced by the layout %s is not valid", layoutCompPart.getName(), refId,
          layoutCompPart.getName())
          .propertyTabId(WebMLPropertyGroup.LAYOUT.getId())
          .withFix(fix)
          .add();
    }
  }
}
