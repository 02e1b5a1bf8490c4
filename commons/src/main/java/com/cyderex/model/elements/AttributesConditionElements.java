package com.cyderex.model.elements;

import org.dom4j.Element;

/**
 * Queries over attributes condition (selector condition) elements.
 */
public class AttributesConditionElements extends MElements {

	protected AttributesConditionElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "AttributesCondition");
	}
}
