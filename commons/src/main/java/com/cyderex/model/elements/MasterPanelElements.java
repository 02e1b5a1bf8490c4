/*
 * Recognizes master panel elements by passing the names MasterContainer and MasterPage to the
 * inherited isNamed check.
 */
package com.cyderex.model.elements;

import org.dom4j.Element;

/**
 * Queries over master panel elements.
 */
public class MasterPanelElements extends MElements {

	protected MasterPanelElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "MasterContainer", "MasterPage");
	}
}
