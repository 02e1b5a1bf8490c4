/*
 * Answers questions about a domain class element: its own attributes and key attributes, whether
 * it is derived, its duration, its generalization and its enclosing domain model.
 */
package com.cyderex.model.elements;

import com.cyderex.model.domain.Duration;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import java.util.List;
import org.dom4j.Element;

/**
 * Queries over domain class elements.
 */
public class DomainClassElements extends MElements {

	protected DomainClassElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "Class");
	}

	/** The attributes declared by the class itself. */
	public static List<Element> getAttributes(Element domainClass) {
		return children(domainClass, "Attribute");
	}

	public static List<Element> getKeyAttributes(Element domainClass) {
		List<Element> result = Lists.newArrayList();
		// Only the class's own Attribute children are scanned, in document order, so attributes of
		// a super class reached through a generalization are not included.
		for (Element attribute : getAttributes(domainClass)) {
			if (AttributeElements.isKey(attribute)) {
				result.add(attribute);
			}
		}
		return result;
	}

	public static boolean isDerived(Element domainClass) {
		return !Strings.isNullOrEmpty(domainClass.attributeValue("derivationQuery"));
	}

	/** The duration of the class; PERSISTENT when none is set. */
	public static Duration getDuration(Element domainClass) {
		String value = domainClass.attributeValue("duration");
		// An absent or empty duration means PERSISTENT; any value other than persistent or
		// volatile throws IllegalArgumentException.
		return Strings.isNullOrEmpty(value) ? Duration.PERSISTENT : Duration.forAttributeValue(value);
	}

	/** The generalization towards the super class, if any. */
	public static Optional<Element> getOutgoingGeneralization(Element domainClass) {
		// When several Generalization children exist, only the first is returned.
		return Optional.fromNullable(domainClass.element("Generalization"));
	}

	public static Element getClosestDomainModel(Element domainClass) {
		return closest(domainClass, "DomainModel");
	}
}
