/*
 * Static queries on ServiceView model elements: a type test, the view's ServicePort children and
 * the WebModel found through the inherited closest helper. Each passes a fixed element name to
 * inherited MElements helpers.
 */
package com.cyderex.model.webold.elements;

import com.cyderex.model.elements.MElements;
import java.util.List;
import org.dom4j.Element;

/**
 * Queries over service view elements.
 */
public class ServiceViewElements extends MElements {

	protected ServiceViewElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "ServiceView");
	}

	public static List<Element> getServicePorts(Element serviceView) {
		return children(serviceView, "ServicePort");
	}

	public static Element getWebModel(Element serviceView) {
		return closest(serviceView, "WebModel");
	}
}
