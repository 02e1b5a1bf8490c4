package com.cyderex.model.domain;

/**
 * How long the instances of a domain class live ("duration" attribute of a Class).
 */
public enum Duration {
	PERSISTENT("persistent"),
	VOLATILE("volatile");

	private final String attributeValue;

	private Duration(String attributeValue) {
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
	public static Duration forAttributeValue(String value) {
		for (Duration c : values()) {
			if (c.attributeValue.equals(value)) {
				return c;
			}
		}
		throw new IllegalArgumentException("Unknown Duration value: " + value);
	}
}
