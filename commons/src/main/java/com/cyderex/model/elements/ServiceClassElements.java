package com.cyderex.model.elements;

import java.util.List;
import org.dom4j.Element;

/**
 * Queries over data service class elements.
 */
public class ServiceClassElements extends MElements {

	protected ServiceClassElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "ServiceClass");
	}

	/** The exposed domain class (the "class" reference, as the IDE writes it), or null. */
	public static Element getDomainClass(Element serviceClass) {
		return getReferenced(serviceClass, "class");
	}

	public static List<Element> getServiceRoles(Element serviceClass) {
		return children(serviceClass, "ServiceRole");
	}
}
