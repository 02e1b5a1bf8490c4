/*
 * Recognizes output ports by passing the OutputPort and OutputPortDefinition names to the
 * inherited isNamed check.
 */
package com.cyderex.model.elements;

import org.dom4j.Element;

/**
 * Queries over output port elements.
 */
public class OutputPortElements extends MElements {

	protected OutputPortElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "OutputPort", "OutputPortDefinition");
	}
}
