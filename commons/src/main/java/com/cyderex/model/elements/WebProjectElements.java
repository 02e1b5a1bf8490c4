package com.cyderex.model.elements;

import com.google.common.base.Optional;

import java.util.List;
import org.dom4j.Element;

/**
 * Queries over web project elements.
 */
public class WebProjectElements extends MElements {

	protected WebProjectElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "WebProject");
	}

	/** The web project that holds the element (the root of its document). */
	public static Element getWebProject(Element element) {
		return closest(element, "WebProject");
	}

	public static Optional<Element> getDomainModel(Element webProject) {
		return Optional.fromNullable(webProject == null ? null : webProject.element("DomainModel"));
	}

	/** The interaction model (WebModel) of the project. */
	public static Element getInteractionModel(Element webProject) {
		return webProject == null ? null : webProject.element("WebModel");
	}

	/** The user roles declared by the project. */
	public static List<Element> getRoles(Element webProject) {
		return children(webProject == null ? null : webProject.element("Roles"), "Role");
	}
}
