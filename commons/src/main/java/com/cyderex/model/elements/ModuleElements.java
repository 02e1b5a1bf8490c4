package com.cyderex.model.elements;

import org.dom4j.Element;

/**
 * Queries over module (invocation of a module definition) elements.
 */
public class ModuleElements extends MElements {

	protected ModuleElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "Module");
	}
}
