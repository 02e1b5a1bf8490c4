/*
 * Names the two SOAP binding styles, each with the value used in WSDL and a display label;
 * document/literal is the default.
 */
package com.cyderex.ws.soap;

public enum SoapBindingStyle {

	RPC_LITERAL("rpc", "RPC/literal"), DOCUMENT_LITERAL("document", "Document/literal");

	public static final SoapBindingStyle DEFAULT = DOCUMENT_LITERAL;

	public final String value;
	public final String label;

	private SoapBindingStyle(String value, String label) {
		this.value = value;
		this.label = label;
	}

	/**
	 * Compares exact, case-sensitive values, so an unknown string or null gives null rather than
	 * DEFAULT.
	 */
	public static SoapBindingStyle getByValue(String value) {
		for (SoapBindingStyle style : values()) {
			if (style.value.equals(value)) {
				return style;
			}
		}
		return null;
	}
}
