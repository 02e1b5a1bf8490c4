package com.cyderex.model.elements;

import org.dom4j.Element;

/**
 * Queries over interaction flow component (view component or operation) elements.
 */
public class IFComponentElements extends MElements {

	protected IFComponentElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "ViewComponent", "Operation");
	}

	public static Element checkArgument(Element element) {
		return checkNamed(element, "ViewComponent", "Operation");
	}
}
