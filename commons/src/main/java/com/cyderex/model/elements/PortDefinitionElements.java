/*
 * Recognizes the input, output, success and error port definitions by passing their names to the
 * inherited isNamed check.
 */
package com.cyderex.model.elements;

import org.dom4j.Element;

/**
 * Queries over port definition elements.
 */
public class PortDefinitionElements extends MElements {

	protected PortDefinitionElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "InputPortDefinition", "OutputPortDefinition", "SuccessPortDefinition", "ErrorPortDefinition");
	}
}
