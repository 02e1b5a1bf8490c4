/*
 * Recognizes hybrid module definition elements, one of the element names that open the IFML realm.
 */
package com.cyderex.model.elements;

import org.dom4j.Element;

/**
 * Queries over hybrid module definition elements.
 */
public class HybridModuleDefinitionElements extends MElements {

	protected HybridModuleDefinitionElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "HybridModuleDefinition");
	}
}
