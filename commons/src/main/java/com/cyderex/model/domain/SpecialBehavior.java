package com.cyderex.model.domain;

/**
 * Special behaviors of a domain attribute ("specialBehavior" attribute), mostly for mobile
 * synchronization.
 */
public enum SpecialBehavior {
	CREATE_TIMESTAMP("createTimestamp"),
	UPDATE_TIMESTAMP("updateTimestamp"),
	UNSENT_CREATE_TIMESTAMP("unsentCreateTimestamp"),
	UNSENT_UPDATE_TIMESTAMP("unsentUpdateTimestamp"),
	REMOTE_OID("remoteOid"),
	IMPLICIT_OID("implicitOid");

	private final String attributeValue;

	private SpecialBehavior(String attributeValue) {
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
	public static SpecialBehavior forAttributeValue(String value) {
		for (SpecialBehavior c : values()) {
			if (c.attributeValue.equals(value)) {
				return c;
			}
		}
		throw new IllegalArgumentException("Unknown SpecialBehavior value: " + value);
	}
}
