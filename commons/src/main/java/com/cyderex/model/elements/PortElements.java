/*
 * Recognizes port elements by passing InputPort and OutputPort to the inherited isNamed check.
 */
package com.cyderex.model.elements;

import org.dom4j.Element;

/**
 * Queries over port elements.
 */
public class PortElements extends MElements {

	protected PortElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "InputPort", "OutputPort");
	}
}
