/*
 * Reads the typed properties of a domain attribute element from its XML attributes, mapping the
 * raw strings onto the domain enums with defaults for missing values.
 */
package com.cyderex.model.elements;

import com.cyderex.model.domain.DataType;
import com.cyderex.model.domain.SpecialBehavior;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import org.dom4j.Element;

/**
 * Queries over domain attribute elements.
 */
public class AttributeElements extends MElements {

	protected AttributeElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "Attribute");
	}

	/** The type of the attribute; STRING when none is set, null for an unknown type. */
	public static DataType getType(Element attribute) {
		// A missing or empty type defaults to STRING, while a value matching no DataType yields
		// null here, unlike DataType.forAttributeValue, which throws.
		String type = attribute.attributeValue("type");
		if (Strings.isNullOrEmpty(type)) {
			return DataType.STRING;
		}
		for (DataType dataType : DataType.values()) {
			if (dataType.getAttributeValue().equals(type)) {
				return dataType;
			}
		}
		return null;
	}

	public static boolean isKey(Element attribute) {
		// Only the exact string true counts; True or 1 reads as false.
		return isTrue(attribute, "key");
	}

	public static boolean isDerived(Element attribute) {
		return !Strings.isNullOrEmpty(attribute.attributeValue("derivationQuery"));
	}

	/** The class that holds the attribute. */
	public static Element getDomainClass(Element attribute) {
		return attribute.getParent();
	}

	/**
	 * Absent when no specialBehavior is set; an unknown value throws IllegalArgumentException from
	 * forAttributeValue.
	 */
	public static Optional<SpecialBehavior> getSpecialBehavior(Element attribute) {
		String value = attribute.attributeValue("specialBehavior");
		if (Strings.isNullOrEmpty(value)) {
			return Optional.absent();
		}
		return Optional.of(SpecialBehavior.forAttributeValue(value));
	}
}
