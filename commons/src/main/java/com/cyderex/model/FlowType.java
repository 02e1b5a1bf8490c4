package com.cyderex.model;

import org.dom4j.QName;

/**
 * The kinds of interaction flow; each is an element of its own name, child of its source and
 * pointing at its target through the "to" attribute.
 */
public enum FlowType {
	NAVIGATION("NavigationFlow"), DATA("DataFlow"), SUCCESS("SuccessFlow"), ERROR("ErrorFlow");

	private final String elementName;

	private FlowType(String elementName) {
		this.elementName = elementName;
	}

	public String getElementName() {
		return elementName;
	}

	public QName getElementQName() {
		return QName.get(elementName);
	}

	/** The flow type of a flow element name, or null. */
	public static FlowType forElementName(String name) {
		for (FlowType t : values()) {
			if (t.elementName.equals(name)) {
				return t;
			}
		}
		return null;
	}
}
