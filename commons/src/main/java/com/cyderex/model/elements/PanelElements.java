package com.cyderex.model.elements;

import org.dom4j.Element;

/**
 * Queries over panel elements: pages, screens, toolbars, master containers and content module
 * definitions.
 */
public class PanelElements extends MElements {

	protected PanelElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "Page", "Screen", "Toolbar", "MasterContainer", "MasterPage", "ContentModuleDefinition");
	}

	/** The panels that can be the top panel of a page-like structure (see getClosestTopPanel). */
	static final String[] PANEL_NAMES = { "Page", "Screen", "Toolbar", "MasterContainer", "MasterPage" };
}
