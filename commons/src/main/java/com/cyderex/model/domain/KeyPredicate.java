package com.cyderex.model.domain;

/**
 * Predicates of an association role (key) restriction condition ("predicate" attribute).
 */
public enum KeyPredicate {
	IN("in"),
	NOT_IN("notIn"),
	EQ("eq"),
	NEQ("neq"),
	NULL("null"),
	NOT_NULL("notNull");

	private final String attributeValue;

	private KeyPredicate(String attributeValue) {
		this.attributeValue = attributeValue;
	}

	/** The value standing for this constant in the model's XML. */
	public String getAttributeValue() {
		return attributeValue;
	}

	/**
	 * The constant of an attribute value.
	 * 
	 * @throws IllegalArgumentException when no constant has that value
	 */
	public static KeyPredicate forAttributeValue(String value) {
		for (KeyPredicate c : values()) {
			if (c.attributeValue.equals(value)) {
				return c;
			}
		}
		throw new IllegalArgumentException("Unknown KeyPredicate value: " + value);
	}
}
