/*
 * Recognizes any field element: plain, selection or multi-selection, each without a namespace.
 */
package com.cyderex.model.elements;

import org.dom4j.Element;

/**
 * Queries over generic field elements.
 */
public class GenericFieldElements extends MElements {

	protected GenericFieldElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "Field", "SelectionField", "MultiSelectionField");
	}
}
