package com.cyderex.model.elements;

import org.dom4j.Element;

/**
 * Queries over operation elements.
 */
public class OperationElements extends MElements {

	protected OperationElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "Operation");
	}

	/** The component type of the operation (its "type" attribute). */
	public static String getType(Element operation) {
		return operation.attributeValue("type");
	}
}
