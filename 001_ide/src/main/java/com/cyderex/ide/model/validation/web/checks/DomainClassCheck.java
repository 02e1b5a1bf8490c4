/*
 * Reports a missing key attribute on a Class element that has no key attributes and no outgoing
 * generalization.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.cyderex.ide.model.validation.DomainProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.model.elements.DomainClassElements;

import org.dom4j.Element;

public class DomainClassCheck extends AbstractWebCheck {

  public DomainClassCheck() {
    super("Class");
  }

  @Override
  protected void doCheck(Element dclass) {
    // The generalization is queried only when the key attribute list is empty.
    if (DomainClassElements.getKeyAttributes(dclass).isEmpty()) {
      if (DomainClassElements.getOutgoingGeneralization(dclass).isPresent()) {
        return;
      }
      createProblem(DomainProblem.INCONSISTENCY, "Missing Key Attribute").add();
    }
  }
}
