package com.cyderex.model.mobile.elements;

import com.cyderex.model.elements.MElements;
import org.dom4j.Element;

/**
 * Queries over toolbar elements.
 */
public class ToolbarElements extends MElements {

	protected ToolbarElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "Toolbar");
	}

	/** True for a toolbar that is not top level (not directly in an app view or a screen set). */
	public static boolean isSub(Element toolbar) {
		return is(toolbar) && !isNamed(toolbar.getParent(), "AppView", "ScreenSet");
	}
}
