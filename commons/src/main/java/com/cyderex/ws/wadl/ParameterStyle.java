package com.cyderex.ws.wadl;

/** The WADL param styles. */
public enum ParameterStyle {

	TEMPLATE("template"), QUERY("query"), HEADER("header"), MATRIX("matrix"), PLAIN("plain");

	public final String value;

	private ParameterStyle(String value) {
		this.value = value;
	}

	/** The style of a style attribute; QUERY, the WADL default for request params, when blank or unknown. */
	public static ParameterStyle getByValue(String value) {
		for (ParameterStyle style : values()) {
			if (style.value.equals(value)) {
				return style;
			}
		}
		return QUERY;
	}
}
