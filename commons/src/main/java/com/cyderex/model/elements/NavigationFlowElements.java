/*
 * Recognizes navigation flow elements by name and finds a flow's target by handing the flow to
 * FlowElements.getTarget.
 */
package com.cyderex.model.elements;

import org.dom4j.Element;

/**
 * Queries over navigation flow elements.
 */
public class NavigationFlowElements extends MElements {

	protected NavigationFlowElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "NavigationFlow");
	}

	/**
	 * Uses the general flow lookup, so navigation flows resolve their targets the same way as any
	 * other flow.
	 */
	public static Element getTarget(Element flow) {
		return FlowElements.getTarget(flow);
	}
}
