package com.cyderex.model.domain;

/**
 * The kinds of user service operation ("type" attribute of a UserServiceOperation).
 */
public enum UserServiceOperationType {
	LOGIN("login"),
	LOGOUT("logout"),
	REGISTER("register"),
	UPDATE("update");

	private final String attributeValue;

	private UserServiceOperationType(String attributeValue) {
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
	public static UserServiceOperationType forAttributeValue(String value) {
		for (UserServiceOperationType c : values()) {
			if (c.attributeValue.equals(value)) {
				return c;
			}
		}
		throw new IllegalArgumentException("Unknown UserServiceOperationType value: " + value);
	}
}
