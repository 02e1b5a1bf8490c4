/*
 * Recognizes action definition elements, the elements that open the OML realm in ModelRealm.
 */
package com.cyderex.model.elements;

import org.dom4j.Element;

/**
 * Queries over action definition elements.
 */
public class ActionDefinitionElements extends MElements {

	protected ActionDefinitionElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "ActionDefinition");
	}
}
