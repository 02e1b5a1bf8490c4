package com.cyderex.model.elements;

import org.dom4j.Element;

/**
 * Queries over primary panel (page or screen) elements.
 */
public class PrimaryPanelElements extends MElements {

	protected PrimaryPanelElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "Page", "Screen");
	}
}
