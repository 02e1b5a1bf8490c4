package com.cyderex.model.elements;

import org.dom4j.Element;

/**
 * Queries over chain component (elements placed along a chain of flows) elements.
 */
public class ChainComponentElements extends MElements {

	protected ChainComponentElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "Action", "Module", "ViewComponent", "Operation", "SetContextEvent", "JumpEvent", "LandingEvent", "BackEvent", "GenericSystemEvent");
	}

	/** True for chain components placed on the side of their container (floating events). */
	public static boolean isSidePlaceable(Element element) {
		return EventElements.is(element) && !isNamed(element.getParent(), "Action", "Module");
	}
}
