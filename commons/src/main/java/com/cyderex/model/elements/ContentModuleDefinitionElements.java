/*
 * Recognizes content module definition elements, which open the IFML realm; a match needs no
 * namespace and this exact name.
 */
package com.cyderex.model.elements;

import org.dom4j.Element;

/**
 * Queries over content module definition elements.
 */
public class ContentModuleDefinitionElements extends MElements {

	protected ContentModuleDefinitionElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "ContentModuleDefinition");
	}
}
