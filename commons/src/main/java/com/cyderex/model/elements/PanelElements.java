package com.cyderex.model.elements;

import org.dom4j.Element;

/**
 * Queries over panel elements.
 */
public class PanelElements extends MElements {

	protected PanelElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "Page", "Screen", "Toolbar", "MasterContainer", "MasterPage");
	}

	static final String[] PANEL_NAMES = { "Page", "Screen", "Toolbar", "MasterContainer", "MasterPage" };
}
