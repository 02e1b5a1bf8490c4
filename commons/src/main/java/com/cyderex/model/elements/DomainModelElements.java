/*
 * Recognizes domain model elements, the only definer of the UML realm.
 */
package com.cyderex.model.elements;

import org.dom4j.Element;

/**
 * Queries over domain model elements.
 */
public class DomainModelElements extends MElements {

	protected DomainModelElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "DomainModel");
	}
}
