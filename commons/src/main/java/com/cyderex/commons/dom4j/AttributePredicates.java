/*
 * Builds a Guava predicate that keeps the attributes whose namespace URI equals the URI of a given
 * namespace.
 */
package com.cyderex.commons.dom4j;

import org.dom4j.Attribute;
import org.dom4j.Namespace;

import com.google.common.base.Predicate;

public final class AttributePredicates {

	private AttributePredicates() {
	}

	/** Matches the attributes in the namespace (same URI). */
	public static Predicate<Attribute> hasNamespace(final Namespace namespace) {
		return new Predicate<Attribute>() {
			@Override
			public boolean apply(Attribute attribute) {
				// A null attribute gives false, and prefixes are ignored, so attributes with
				// different prefixes but the same URI match.
				return attribute != null && namespace.getURI().equals(attribute.getNamespaceURI());
			}
		};
	}
}
