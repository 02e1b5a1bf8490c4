/*
 * Recognizes user services elements, lists their operations, and finds the domain model they
 * belong to.
 */
package com.cyderex.model.elements;

import java.util.List;
import org.dom4j.Element;

/**
 * Queries over user services elements.
 */
public class UserServicesElements extends MElements {

	protected UserServicesElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "UserServices");
	}

	public static List<Element> getUserServiceOperations(Element userServices) {
		return children(userServices, "UserServiceOperation");
	}

	/**
	 * An enclosing DomainModel ancestor comes first. Otherwise the DomainModel child of the
	 * enclosing web project is used, and null results when neither exists.
	 */
	public static Element getDomainModel(Element userServices) {
		Element domainModel = closest(userServices, "DomainModel");
		return domainModel != null ? domainModel : WebProjectElements.getDomainModel(WebProjectElements.getWebProject(userServices)).orNull();
	}
}
