/*
 * Reports a domain-model inconsistency on each "Class" element for which DomainClassElements finds
 * no attributes, naming the class in the message.
 */
package com.cyderex.ide.model.validation.mobile.checks;

import com.cyderex.ide.model.validation.DomainProblem;
import com.cyderex.ide.model.validation.mobile.AbstractMobileCheck;
import com.cyderex.model.elements.DomainClassElements;

import org.dom4j.Element;

public class ClassWithoutAttributesCheck extends AbstractMobileCheck {

	public ClassWithoutAttributesCheck() {
		super("Class");
	}

	@Override
	protected void doCheck(Element moduleElem) {
		// A missing name attribute becomes an empty string, so the message still formats, just
		// with a blank class name.
		String className = moduleElem.attributeValue("name", "");

		if (DomainClassElements.getAttributes(moduleElem).isEmpty()) {
			createProblem(DomainProblem.INCONSISTENCY, "Attributes are missing for the class %s",
					className).add();
		}
	}
}
