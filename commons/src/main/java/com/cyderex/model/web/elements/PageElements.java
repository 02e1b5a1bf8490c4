/*
 * Type test for Page model elements, made by passing the fixed name "Page" to the inherited
 * isNamed helper.
 */
package com.cyderex.model.web.elements;

import com.cyderex.model.elements.MElements;
import org.dom4j.Element;

/**
 * Queries over page elements.
 */
public class PageElements extends MElements {

	protected PageElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "Page");
	}
}
