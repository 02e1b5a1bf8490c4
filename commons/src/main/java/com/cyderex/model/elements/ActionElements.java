package com.cyderex.model.elements;

import java.util.List;
import org.dom4j.Element;

/**
 * Queries over action (module-like invocation of an action definition) elements.
 */
public class ActionElements extends MElements {

	protected ActionElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "Action");
	}

	/** The events placed on the boundary of the action (its event children). */
	public static List<Element> getBoundaryEvents(Element action) {
		return EventElements.getEvents(action);
	}
}
