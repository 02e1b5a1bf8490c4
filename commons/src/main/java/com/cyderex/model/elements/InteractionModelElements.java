/*
 * Queries web model elements: recognizes them, finds their project and lists their service views
 * and context parameters.
 */
package com.cyderex.model.elements;

import java.util.List;
import org.dom4j.Element;

/**
 * Queries over interaction model (web model) elements.
 */
public class InteractionModelElements extends MElements {

	protected InteractionModelElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "WebModel");
	}

	public static Element getWebProject(Element interactionModel) {
		// Delegates the project lookup to WebProjectElements.
		return WebProjectElements.getWebProject(interactionModel);
	}

	public static List<Element> getServiceViews(Element interactionModel) {
		// Only direct children count, so service views nested deeper are not listed, and a null
		// model gives an empty list.
		return children(interactionModel, "ServiceView");
	}

	public static List<Element> getContextParameters(Element interactionModel) {
		return children(interactionModel, "ContextParameter");
	}
}
