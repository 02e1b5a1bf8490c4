package com.cyderex.model.query.webold.domain;

import org.dom4j.Element;

/**
 * How a domain class or association is mapped on a generated class.
 */
public class ClassInfo {

	private final Element element;
	private final String mappedName;

	public ClassInfo(Element element, String mappedName) {
		this.element = element;
		this.mappedName = mappedName;
	}

	public Element getElement() {
		return element;
	}

	/** The name of the generated class. */
	public String getMappedName() {
		return mappedName;
	}
}
