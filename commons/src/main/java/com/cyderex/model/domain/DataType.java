package com.cyderex.model.domain;

/**
 * The types of a domain attribute ("type" attribute of an Attribute).
 */
public enum DataType {
	BLOB("blob"),
	BOOLEAN("boolean"),
	DATE("date"),
	DECIMAL("decimal"),
	FLOAT("float"),
	INTEGER("integer"),
	PASSWORD("password"),
	STRING("string"),
	TEXT("text"),
	TIME("time"),
	TIMESTAMP("timestamp"),
	URL("url");

	private final String attributeValue;

	private DataType(String attributeValue) {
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
	public static DataType forAttributeValue(String value) {
		for (DataType c : values()) {
			if (c.attributeValue.equals(value)) {
				return c;
			}
		}
		throw new IllegalArgumentException("Unknown DataType value: " + value);
	}
}
