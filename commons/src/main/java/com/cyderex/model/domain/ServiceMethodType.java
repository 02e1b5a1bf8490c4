package com.cyderex.model.domain;

/**
 * The kinds of data service method ("type" attribute of a ServiceMethod).
 */
public enum ServiceMethodType {
	CREATE("create"),
	READ("read"),
	UPDATE("update"),
	DELETE("delete"),
	CONNECT("connect"),
	DISCONNECT("disconnect");

	private final String attributeValue;

	private ServiceMethodType(String attributeValue) {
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
	public static ServiceMethodType forAttributeValue(String value) {
		for (ServiceMethodType c : values()) {
			if (c.attributeValue.equals(value)) {
				return c;
			}
		}
		throw new IllegalArgumentException("Unknown ServiceMethodType value: " + value);
	}
}
