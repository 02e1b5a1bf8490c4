package com.cyderex.model.elements;

import com.cyderex.model.FlowType;
import org.dom4j.Element;

/**
 * Queries over interaction flow elements.
 */
public class FlowElements extends MElements {

	protected FlowElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "NavigationFlow", "DataFlow", "SuccessFlow", "ErrorFlow");
	}

	/** The source of the flow: the element that holds it. */
	public static Element getSource(Element flow) {
		return flow.getParent();
	}

	/** The target of the flow (its "to" reference), or null. */
	public static Element getTarget(Element flow) {
		return getReferenced(flow, "to");
	}

	public static FlowType getType(Element flow) {
		return FlowType.forElementName(flow.getName());
	}
}
