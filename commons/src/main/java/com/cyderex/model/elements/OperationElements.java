package com.cyderex.model.elements;

import org.dom4j.Element;

/**
 * Queries over operation elements.
 */
public class OperationElements extends MElements {

	protected OperationElements() {
	}

	/** An operation: an element of an Operations bag (the IDE writes each under its type's name, a Script as a Script). */
	public static boolean is(Element element) {
		return isNamed(element, "Operation") || element != null && isNamed(element.getParent(), "Operations");
	}

	/** The component type of the operation: the name of its element (a Script is written as a Script element). */
	public static String getType(Element operation) {
		return operation.getName();
	}
}
