/*
 * Recognizes mobile screen elements by passing the name Screen to the inherited isNamed check.
 */
package com.cyderex.model.mobile.elements;

import com.cyderex.model.elements.MElements;
import org.dom4j.Element;

/**
 * Queries over screen elements.
 */
public class ScreenElements extends MElements {

	protected ScreenElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "Screen");
	}
}
