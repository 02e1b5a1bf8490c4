package com.cyderex.model.elements;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import java.util.Iterator;
import java.util.List;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * Queries over event elements.
 */
public class EventElements extends MElements {

	protected EventElements() {
	}

	public static boolean is(Element element) {
		return element != null && Namespace.NO_NAMESPACE.equals(element.getNamespace())
				&& element.getName().endsWith("Event");
	}

	/** The type of a generic event (its "type" attribute), or the element name for the other kinds. */
	public static String getType(Element event) {
		String type = event.attributeValue("type");
		return Strings.isNullOrEmpty(type) ? event.getName() : type;
	}

	/** The event children of an element, and those of its "Events" bag (where pages, components and actions keep them). */
	public static List<Element> getEvents(Element element) {
		List<Element> result = Lists.newArrayList();
		for (Iterator<?> it = element.elementIterator(); it.hasNext();) {
			Element child = (Element) it.next();
			if (is(child)) {
				result.add(child);
			} else if ("Events".equals(child.getName()) && Namespace.NO_NAMESPACE.equals(child.getNamespace())) {
				result.addAll(getEvents(child));
			}
		}
		return result;
	}
}
