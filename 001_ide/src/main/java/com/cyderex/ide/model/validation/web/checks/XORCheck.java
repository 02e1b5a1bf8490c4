/*
 * Checks Alternative elements: an alternative without Page children is flagged. A default
 * attribute must reference a page that is a direct child of the same alternative; otherwise an
 * illegal-reference problem is reported with a fix that removes the attribute.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Strings;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.InteractionProblem;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.model.elements.InteractionModelElements;

import java.util.List;

import org.dom4j.Element;

public class XORCheck extends AbstractWebCheck {

  public XORCheck() {
    super("Alternative");
  }

  @Override
  protected void doCheck(Element xor) {
    String name = InteractionModelElements.getName(xor);
    List<Element> pages = Elements.selectElements(xor, "Page");
    if (pages.isEmpty()) {
      createProblem(InteractionProblem.INCONSISTENCY, "No pages are specified for the alternative %s.", name).add();
    }

    String defaultPageId = xor.attributeValue("default");
    // A missing default is allowed; the check ends here, after any no-pages problem has already
    // been reported.
    if (Strings.isNullOrEmpty(defaultPageId)) {
      return;
    }

    Element defaultPage = explorer.getByIdOptional(defaultPageId).orNull();

    // The identity comparison rejects an unresolved id as well as a page that belongs to another
    // alternative.
    if (defaultPage == null || defaultPage.getParent() == null || xor != defaultPage.getParent()) {
      IFix<?> fix = fixFactory.removeAttribute("Remove the invalid defaultPage attribute " + defaultPageId, "default");
      createProblem(StructureProblem.REFERENCE_ILLEGAL, "Invalid default page %s for the alternative %s.", defaultPageId, name).withFix(fix).add();
    }
  }
}
