/*
 * Recognizes both input ports and input port definitions under one test, each matched by exact
 * name without a namespace.
 */
package com.cyderex.model.elements;

import org.dom4j.Element;

/**
 * Queries over input port elements.
 */
public class InputPortElements extends MElements {

	protected InputPortElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "InputPort", "InputPortDefinition");
	}
}
