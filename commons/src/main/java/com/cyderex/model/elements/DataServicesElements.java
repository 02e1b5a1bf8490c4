package com.cyderex.model.elements;

import java.util.List;
import org.dom4j.Element;

/**
 * Queries over data services elements.
 */
public class DataServicesElements extends MElements {

	protected DataServicesElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "DataServices");
	}

	public static List<Element> getServiceClasses(Element dataServices) {
		return children(dataServices, "ServiceClass");
	}

	/** The domain model that holds the element, else the one of its project. */
	public static Element getDomainModel(Element dataServices) {
		Element domainModel = closest(dataServices, "DomainModel");
		return domainModel != null ? domainModel : WebProjectElements.getDomainModel(WebProjectElements.getWebProject(dataServices)).orNull();
	}
}
