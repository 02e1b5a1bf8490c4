package com.cyderex.model.elements;

import org.dom4j.Element;

/**
 * Queries over validation rule elements.
 */
public class ValidationRuleElements extends MElements {

	protected ValidationRuleElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "VRule");
	}

	/** The validation rule type (its "type" attribute). */
	public static String getType(Element validationRule) {
		return validationRule.attributeValue("type");
	}
}
