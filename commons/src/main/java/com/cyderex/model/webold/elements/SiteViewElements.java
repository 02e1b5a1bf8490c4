/*
 * Type test for SiteView model elements, made by passing the fixed name "SiteView" to the
 * inherited isNamed helper.
 */
package com.cyderex.model.webold.elements;

import com.cyderex.model.elements.MElements;
import org.dom4j.Element;

/**
 * Queries over site view elements.
 */
public class SiteViewElements extends MElements {

	protected SiteViewElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "SiteView");
	}
}
