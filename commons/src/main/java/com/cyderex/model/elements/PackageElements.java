/*
 * Recognizes domain package elements by passing the single name Package to the inherited isNamed
 * check.
 */
package com.cyderex.model.elements;

import org.dom4j.Element;

/**
 * Queries over domain package elements.
 */
public class PackageElements extends MElements {

	protected PackageElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "Package");
	}
}
