/*
 * Reports layout component configuration elements whose componentLayout and componentType
 * attributes do not lead to an existing layout file, as resolved by
 * explorer.styles().getLayoutFile. The problem opens the layout property tab and offers a fix that
 * removes the element.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.collect.ImmutableSet;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.WebMLPropertyGroup;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.LayoutProblem;
import com.cyderex.model.Constants;
import com.cyderex.model.ElementNames;
import com.cyderex.model.layout.LayoutType;

import java.io.File;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Checker for XML elements of type <code>layout:componentConfiguration</code>.
 */
@SuppressWarnings({"UnusedDeclaration", "SpellCheckingInspection"})
public class LayoutComponentConfigurationCheck extends AbstractIfmlCheck {

  public LayoutComponentConfigurationCheck() {
    super(ImmutableSet.of(ElementNames.LAYOUT_COMPONENT_CONFIGURATION));
  }

  @Override
  protected void doCheck(Element layoutCompConf) {
    // The qualified name places componentLayout in the layout namespace, while componentType is
    // read without a namespace.
    QName LAYOUT_COMPONENT_LAYOUT = QName.get("componentLayout", Constants.LAYOUT_NS);
    String componentLayout = layoutCompConf.attributeValue(LAYOUT_COMPONENT_LAYOUT);
    File file = null;
    // Any exception from the lookup leaves file null, so a failed lookup is reported the same way
    // as a missing file.
    try {
      file = explorer.styles().getLayoutFile(componentLayout, LayoutType.COMPONENT,
          layoutCompConf.attributeValue("componentType"));
    } catch (Exception e) {
      // nop
    }

    if (file == null || !file.exists()) {
      IFix<?> fix = fixFactory.removeElement("Remove invalid component configuration");
      createProblem(LayoutProblem.MISSING,
          "Invalid component layout configuration for '%s'", layoutCompConf.attributeValue(
              "componentType"))
          .propertyTabId(WebMLPropertyGroup.LAYOUT.getId())
          .withFix(fix)
          .add();
    }
  }
}
