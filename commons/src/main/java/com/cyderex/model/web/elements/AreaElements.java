/*
 * Type test for Area model elements, made by passing the fixed name "Area" to the inherited
 * isNamed helper.
 */
package com.cyderex.model.web.elements;

import com.cyderex.model.elements.MElements;
import org.dom4j.Element;

/**
 * Queries over area elements.
 */
public class AreaElements extends MElements {

	protected AreaElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "Area");
	}
}
