/*
 * Recognizes module definitions by passing the content, hybrid and action definition element names
 * to the inherited isNamed check.
 */
package com.cyderex.model.elements;

import org.dom4j.Element;

/**
 * Queries over module definition elements.
 */
public class ModuleDefinitionElements extends MElements {

	protected ModuleDefinitionElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "ContentModuleDefinition", "HybridModuleDefinition", "ActionDefinition");
	}
}
