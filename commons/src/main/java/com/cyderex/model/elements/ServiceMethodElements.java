package com.cyderex.model.elements;

import com.cyderex.model.domain.ServiceMethodType;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import org.dom4j.Element;

/**
 * Queries over data service method elements.
 */
public class ServiceMethodElements extends MElements {

	protected ServiceMethodElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "ServiceMethod");
	}

	/** The kind of the method: its "method" attribute, as the IDE writes it (method="create"). */
	public static ServiceMethodType getType(Element serviceMethod) {
		return ServiceMethodType.forAttributeValue(serviceMethod.attributeValue("method"));
	}

	public static Element getServiceClass(Element serviceMethod) {
		return closest(serviceMethod, "ServiceClass");
	}

	public static Element getWebProject(Element serviceMethod) {
		return WebProjectElements.getWebProject(serviceMethod);
	}

	/** True when the method delegates to an action definition ("customBehavior" reference). */
	public static boolean isCustomBehaviorDefined(Element serviceMethod) {
		return !Strings.isNullOrEmpty(serviceMethod.attributeValue("customBehavior"));
	}

	public static Optional<Element> getCustomBehaviorActionDefinition(Element serviceMethod) {
		return Optional.fromNullable(getReferenced(serviceMethod, "customBehavior"));
	}
}
