/*
 * Recognizes locale elements: a Locale element with no namespace; null yields false.
 */
package com.cyderex.model.elements;

import org.dom4j.Element;

/**
 * Queries over locale elements.
 */
public class LocaleElements extends MElements {

	protected LocaleElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "Locale");
	}
}
