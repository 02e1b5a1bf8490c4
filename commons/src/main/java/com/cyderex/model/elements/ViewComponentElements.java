package com.cyderex.model.elements;

import org.dom4j.Element;

/**
 * Queries over view component elements.
 */
public class ViewComponentElements extends MElements {

	protected ViewComponentElements() {
	}

	/** A view component: an element of a ViewComponents bag (the IDE writes each under its type's name, a Form as a Form). */
	public static boolean is(Element element) {
		return isNamed(element, "ViewComponent") || element != null && isNamed(element.getParent(), "ViewComponents");
	}

	/** The component type of the view component: the name of its element (a Form is written as a Form element). */
	public static String getType(Element viewComponent) {
		return viewComponent.getName();
	}
}
