package com.cyderex.model.domain;

/**
 * Predicates of an attribute restriction condition ("predicate" attribute).
 */
public enum AttributePredicate {
	BEGINS_WITH("beginsWith"),
	CONTAINS("contains"),
	ENDS_WITH("endsWith"),
	EQ("eq"),
	GT("gt"),
	GTEQ("gteq"),
	EMPTY("empty"),
	NOT_EMPTY("notEmpty"),
	NOT_NULL("notNull"),
	NULL("null"),
	LT("lt"),
	LTEQ("lteq"),
	NOT_BEGINS_WITH("notBeginsWith"),
	NOT_CONTAINS("notContains"),
	NOT_ENDS_WITH("notEndsWith"),
	NEQ("neq");

	private final String attributeValue;

	private AttributePredicate(String attributeValue) {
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
	public static AttributePredicate forAttributeValue(String value) {
		for (AttributePredicate c : values()) {
			if (c.attributeValue.equals(value)) {
				return c;
			}
		}
		throw new IllegalArgumentException("Unknown AttributePredicate value: " + value);
	}

	/** True for predicates that take no value to compare with. */
	public boolean isUnary() {
		return this == EMPTY || this == NOT_EMPTY || this == NULL || this == NOT_NULL;
	}
}
