package com.cyderex.model.domain;

/**
 * The maximum cardinality of an association role ("maxCard" attribute).
 */
public enum Cardinality {
	ONE("1"),
	MANY("N");

	private final String attributeValue;

	private Cardinality(String attributeValue) {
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
	public static Cardinality forAttributeValue(String value) {
		for (Cardinality c : values()) {
			if (c.attributeValue.equals(value)) {
				return c;
			}
		}
		throw new IllegalArgumentException("Unknown Cardinality value: " + value);
	}
}
