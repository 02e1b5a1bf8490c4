/*
 * Recognizes data service roles by name and lists the service methods a role holds.
 */
package com.cyderex.model.elements;

import java.util.List;
import org.dom4j.Element;

/**
 * Queries over data service role elements.
 */
public class ServiceRoleElements extends MElements {

	protected ServiceRoleElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "ServiceRole");
	}

	/**
	 * Only direct children named ServiceMethod are returned; methods nested deeper are not.
	 */
	public static List<Element> getServiceMethods(Element serviceRole) {
		return children(serviceRole, "ServiceMethod");
	}
}
