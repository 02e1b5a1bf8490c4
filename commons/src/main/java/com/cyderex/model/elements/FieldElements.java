/*
 * Recognizes plain Field elements only; GenericFieldElements also accepts selection fields.
 */
package com.cyderex.model.elements;

import org.dom4j.Element;

/**
 * Queries over field elements.
 */
public class FieldElements extends MElements {

	protected FieldElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "Field");
	}
}
